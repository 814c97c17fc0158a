/*
 * Copies Configure.xml's values into Configure's static fields as a SAX handler. startElement
 * records the section (one of ten *_INFO names or ACTIVE_EXE) in field and the element name in
 * tag, pushes the name on a stack and clears the text buffer. characters collects the text.
 * endElement checks the name against the stack, trims the text and dispatches first on section,
 * then on tag. The same leaf name, such as PORT, therefore lands in different fields per section,
 * while unknown tags and elements before the first section are ignored.
 */
package allelio.dbexe.common;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ConfigureParser extends DefaultHandler {
	
	/**
	 * Text of the element being read; it is cleared on every start tag, so a leaf's value holds
	 * only its own text.
	 */
	private StringBuffer mBuffer = null;
	/**
	 * Names of the open elements, innermost on top, used by endElement to confirm that each end
	 * tag closes the element opened last.
	 */
	private Stack<String> mStack = null;
	/**
	 * field is the latest section name seen and is never cleared, so elements after a section
	 * closes still dispatch as part of it; tag is the latest element started and is reset to empty
	 * after each end tag.
	 */
	private String tag = "", field = "";
	
	public ConfigureParser() {
		mBuffer = new StringBuffer();
		mStack = new Stack<String>();
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Names are trimmed here and in endElement so the stack comparison sees the same form.
		qName = qName.trim();
		if (qName.equals("DB_INFO") || qName.equals("SOCKET_INFO") || qName.equals("COMPANY_INFO") || 
				qName.equals("ACTIVE_EXE") || qName.equals("ENCODE_INFO") || qName.equals("SMS_INFO") ||
				qName.equals("MMS_INFO") || qName.equals("INTL_INFO") || qName.equals("IMMS_INFO") ||
				qName.equals("BATCH_INFO") || qName.equals("MONITOR_INFO") ) {
			field = qName;
		}
		mStack.push(qName);
		tag = qName;
		mBuffer.setLength(0);
	}
	
	/**
	 * SAX may deliver one element's text in several chunks, so they are appended rather than
	 * assigned.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		mBuffer.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
        String value;
        
		// Each end tag must equal the name popped; a mismatch ends parsing with the exception
		// below.
		if (mStack.pop().equals(qName.trim())) { //현재 태그가 최상위 태그와 같은 경우
            // Trimming drops the newlines and indentation around a value; an empty element yields
            // an empty string, which numeric tags reject with NumberFormatException.
            value = mBuffer.toString().trim();
           
            if (field.equals("DB_INFO")) {
            	if (tag.equals("TYPE")) {
            		Configure.DB_TYPE = Integer.parseInt(value);
				} else if (tag.equals("HOST")) {
					Configure.DB_HOST = value;
            	} else if (tag.equals("HOST_RAC")) {
            		Configure.DB_HOST_RAC = value;
				} else if (tag.equals("ORACLE_RAC_FLAG")) {
					Configure.ORACLE_RAC_FLAG = value;
				} else if (tag.equals("ORACLE_RAC_LB_FLAG")) {
					// The check ignores case: y or Y gives ON, while N or an empty value gives
					// OFF.
					Configure.ORACLE_RAC_LB_FLAG = (value.toUpperCase().equals("Y")?"ON":"OFF");
				} else if (tag.equals("PORT")) {
					Configure.DB_PORT = Integer.parseInt(value);
				} else if (tag.equals("USER")) {
					Configure.DB_USER = value;
				} else if (tag.equals("PASSWORD")) {
					Configure.DB_PASSWORD = value;
				} else if (tag.equals("DBNAME")) {
					Configure.DB_DBNAME = value;
				} else if (tag.equals("DATA_TABLE")) {
					Configure.DB_DATA_TABLE = value;
				} else if (tag.equals("DB_SELECT_COUNT")) {
					Configure.DB_SELECT_COUNT = Integer.parseInt(value);
					// Trace: 50 becomes 100, 800 becomes 500, and 250 stays 250.
					if(Configure.DB_SELECT_COUNT > 500) {
						Configure.DB_SELECT_COUNT = 500;
					} else if (Configure.DB_SELECT_COUNT < 100) {
						Configure.DB_SELECT_COUNT = 100;
					}
				}
			}  else if (field.equals("SOCKET_INFO")) {
				if (tag.equals("SMSDST_IP")) {
					Configure.SMSDST_IP = value;
				} else if (tag.equals("SMSDST_PORT")) {
					Configure.SMSDST_PORT = Integer.parseInt(value);
				} else if (tag.equals("SMSDST_SUB_IP")) {
					Configure.SMSDST_SUB_IP = value;
				} else if (tag.equals("SMSDST_SUB_PORT")) {
					Configure.SMSDST_SUB_PORT = Integer.parseInt(value);
				} else if (tag.equals("MMSDST_IP")) {
					Configure.MMSDST_IP = value;
				} else if (tag.equals("MMSDST_PORT")) {
					Configure.MMSDST_PORT = Integer.parseInt(value);
				} else if (tag.equals("MMSDST_SUB_IP")) {
					Configure.MMSDST_SUB_IP = value;
				} else if (tag.equals("MMSDST_SUB_PORT")) {
					Configure.MMSDST_SUB_PORT = Integer.parseInt(value);
				} else if (tag.equals("INTLDST_IP")) {
					Configure.INTLDST_IP = value;
				} else if (tag.equals("INTLDST_PORT")) {
					Configure.INTLDST_PORT = Integer.parseInt(value);
				} else if (tag.equals("IMMSDST_IP")) {
					Configure.IMMSDST_IP = value;
				} else if (tag.equals("IMMSDST_PORT")) {
					Configure.IMMSDST_PORT = Integer.parseInt(value);
				} else if (tag.equals("RESULT_IP")) {
					Configure.RESULT_IP = value;
				} else if (tag.equals("RESULT_PORT")) {
					Configure.RESULT_PORT = Integer.parseInt(value);
				} else if (tag.equals("RESULT_INTL_PORT")) {
					Configure.RESULT_INTL_PORT = Integer.parseInt(value);
				}
			} else if (field.equals("COMPANY_INFO")) {
				if (tag.equals("DEPTCODE")) {
					Configure.DEPTCODE = value;
				}
			} else if (field.equals("ACTIVE_EXE")) {
				if (tag.equals("EXE")) {
					Configure.ACTIVE_EXE = value;
				}
				if (tag.equals("SEND_LIMIT_DATE")) {
					Configure.SEND_LIMIT_DATE = Integer.parseInt(value);
				}
				if (tag.equals("SENDER_SLEEP_TIME")) {
					// Clamped in seconds, then stored as milliseconds: 0 becomes 1 and then 1000,
					// 90 becomes 60 and then 60000, and 5 gives 5000.
					int sleepTime = Integer.parseInt(value);
					// 쉼값은 1초 ~ 60초
					if(sleepTime < 1) {
						sleepTime = 1;
					} else if(sleepTime > 60) {
						sleepTime = 60;
					}
					Configure.SENDER_SLEEP_TIME = sleepTime * 1000;
				}
				if (tag.equals("ALIMTALK")) {
					// Boolean.parseBoolean accepts only true in any case; Y here gives false,
					// unlike the Y/N flags elsewhere.
					Configure.ALIMTALK = Boolean.parseBoolean(value);
				}
			} else if (field.equals("ENCODE_INFO")) {
				if (tag.equals("ENCODE_FLAG")) {
					// Flags are true only for Y or y; anything else, including YES, gives false.
					Configure.ENCODE_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("ENCODE_TYPE")) {
					Configure.ENCODE_TYPE  = value;
				} else if (tag.equals("ENCODE_COLUMN")) {
					Configure.ENCODE_COLUMN  = value;
				} else if (tag.equals("DECODE_KEY")) {
					Configure.DECODE_KEY  = value;
				}
			} else if (field.equals("SMS_INFO")) {
				if (tag.equals("PORT")) {
					Configure.SMS_PORT = Integer.parseInt(value);
				} else if (tag.equals("LOG_TABLE")) {
					Configure.SMS_LOG_TABLE = value;
				} else if (tag.equals("LOG_FLAG")) {
					Configure.SMS_LOG_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("LOG_DIR")) {
					Configure.SMS_LOG_DIR = value;
				} else if (tag.equals("PRINT_FLAG")) {
					Configure.SMS_PRINT_FLAG = (value.toUpperCase().equals("Y"));
				}
			} else if (field.equals("MMS_INFO")) {
				if (tag.equals("PORT")) {
					Configure.MMS_PORT = Integer.parseInt(value);
				} else if (tag.equals("CONTENTS_TABLE")) {
					Configure.MMS_CONTENTS_TABLE = value;
				} else if (tag.equals("LOG_TABLE")) {
					Configure.MMS_LOG_TABLE = value;
				} else if (tag.equals("LOG_FLAG")) {
					Configure.MMS_LOG_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("LOG_DIR")) {
					Configure.MMS_LOG_DIR = value;
				} else if (tag.equals("PRINT_FLAG")) {
					Configure.MMS_PRINT_FLAG = (value.toUpperCase().equals("Y"));
				} 
			} else if (field.equals("INTL_INFO")) {
				if (tag.equals("PORT")) {
					Configure.INTL_PORT = Integer.parseInt(value);
				}  else if (tag.equals("LOG_TABLE")) {
					Configure.INTL_LOG_TABLE = value;
				} else if (tag.equals("LOG_FLAG")) {
					Configure.INTL_LOG_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("LOG_DIR")) {
					Configure.INTL_LOG_DIR = value;
				} else if (tag.equals("PRINT_FLAG")) {
					Configure.INTL_PRINT_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("ENCODING")) {
					Configure.INTL_ENCODING = value;
				}
			} else if (field.equals("IMMS_INFO")) {
				if (tag.equals("PORT")) {
					Configure.IMMS_PORT = Integer.parseInt(value);
				} else if (tag.equals("CONTENTS_TABLE")) {
					Configure.IMMS_CONTENTS_TABLE = value;
				} else if (tag.equals("LOG_TABLE")) {
					Configure.IMMS_LOG_TABLE = value;
				} else if (tag.equals("LOG_FLAG")) {
					Configure.IMMS_LOG_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("LOG_DIR")) {
					Configure.IMMS_LOG_DIR = value;
				} else if (tag.equals("PRINT_FLAG")) {
					Configure.IMMS_PRINT_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("ENCODING")) {
					Configure.IMMS_ENCODING = value;
				}
			} else if (field.equals("BATCH_INFO")) {
				if (tag.equals("PORT")) {
					Configure.BATCH_PORT = Integer.parseInt(value);
				} else if (tag.equals("LOG_FLAG")) {
					Configure.BATCH_LOG_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("LOG_DIR")) {
					Configure.BATCH_LOG_DIR = value;
				} else if (tag.equals("PRINT_FLAG")) {
					Configure.BATCH_PRINT_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("CYCLE_TERM")) {
					Configure.BATCH_CYCLE_TERM = Integer.parseInt(value);
				} else if (tag.equals("MULTI_ACCOUNT_SEND")) {
					Configure.MULTI_ACCOUNT_SEND = Boolean.parseBoolean(value);
				} else if (tag.equals("RETRY")) {
					Configure.RETRY = Integer.parseInt(value);
					// Clamped into 3 to 10: 1 becomes 3 and 20 becomes 10.
					if(Configure.RETRY < 3) {
						Configure.RETRY = 3;
					} else if(Configure.RETRY > 10) {
						Configure.RETRY = 10;
					}
				}
			} else if (field.equals("MONITOR_INFO")) {
				if (tag.equals("SMS_FLAG")) {
					Configure.MONITOR_SMS_FLAG = (value.toUpperCase().equals("Y"));
				} else if (tag.equals("SMS_USERCODE")) {
					Configure.MONITOR_SMS_USERCODE = value;
				} else if (tag.equals("SMS_CALLPHONE1")) {
					Configure.MONITOR_SMS_CALLPHONE1 = value;
				} else if (tag.equals("SMS_CALLPHONE2")) {
					Configure.MONITOR_SMS_CALLPHONE2 = value;
				} else if (tag.equals("SMS_CALLPHONE3")) {
					Configure.MONITOR_SMS_CALLPHONE3 = value;
				} else if (tag.equals("SMS_CALLPHONE4")) {
					Configure.MONITOR_SMS_CALLPHONE4 = value;
				} else if (tag.equals("SMS_CALLPHONE5")) {
					Configure.MONITOR_SMS_CALLPHONE5 = value;
				} else if (tag.equals("SMS_REQPHONE1")) {
					Configure.MONITOR_SMS_REQPHONE1 = value;
				} else if (tag.equals("SMS_REQPHONE2")) {
					Configure.MONITOR_SMS_REQPHONE2 = value;
				} else if (tag.equals("SMS_REQPHONE3")) {
					Configure.MONITOR_SMS_REQPHONE3 = value;
				} else if (tag.equals("SMS_MESSAGE")) {
					Configure.MONITOR_SMS_MESSAGE = value;
				} else if (tag.equals("SMS_CHECK_CYCLE")) {
					Configure.MONITOR_SMS_CHECK_CYCLE = Integer.parseInt(value);
				}
			}
			
			// Clearing tag means the end tag of an enclosing element, whose tag would otherwise
			// still be the last leaf's name, matches no branch and assigns nothing again.
			tag = "";
				
		} else { //태그 형식이 맞지 않을 경우
			// Raised when an end tag differs from the name popped from the stack.
			throw new SAXException("Not match tag format.");
		}
	}

}
