package allelio.dbexe.common;

/**
 * The three kinds of engine. A sender or receiver logs per messaging service, the batch engine on
 * its own.
 */
public enum EngineType {
    SENDER,
    RECEIVER,
    BATCH
    ;
}
