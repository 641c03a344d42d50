package de.brirovio.unrar.exception;

import com.github.junrar.exception.CrcErrorException;

/**
 * A failure while reading a RAR archive. A CRC mismatch, which a wrong password also gives, has
 * the type crcError.
 */
public class RarException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum RarExceptionType {
		crcError, unknownError
	}

	private final RarExceptionType type;

	public RarException(com.github.junrar.exception.RarException cause) {
		super(cause);
		type = cause instanceof CrcErrorException ? RarExceptionType.crcError : RarExceptionType.unknownError;
	}

	public RarExceptionType getType() {
		return type;
	}
}
