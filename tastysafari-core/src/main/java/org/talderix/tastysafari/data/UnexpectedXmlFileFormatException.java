package org.talderix.tastysafari.data;

/**
 * This exception is thrown if a Safari XML file is not in the expected format (Be it XML syntax
 * or the component keys/nodes don't exist where they should.)
 */
public class UnexpectedXmlFileFormatException extends Exception {
	public UnexpectedXmlFileFormatException(String message) {
		super(message);
	}
}
