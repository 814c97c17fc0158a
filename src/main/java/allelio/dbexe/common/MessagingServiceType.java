/*
 * Lists four service kinds in the order of Configure's exe codes 1 to 4.
 */
package allelio.dbexe.common;

public enum MessagingServiceType {
    SMS,
    MMS,
    INTL,
    IMMS
    ;
}
