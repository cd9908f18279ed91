package com.vector.licensing.client;

/**
 * Holder for constants only; the private constructor blocks instantiation.
 */
public class Constants {
	private Constants() {}

	public static final long FIRMCODE = 6000166L;

	// FILENAME PARTS
	public static final String FILE_BODY = "License";
	/**
	 * Filename parts; changing a value changes every file name built from it.
	 */
	public static final String FILE_INFIX_ACTIVATE = "_Activation";
	public static final String FILE_INFIX_DEACTIVATE = "_Deactivation";
	public static final String FILE_INFIX_REACTIVATE = "_Reactivation";
	public static final String FILE_INFIX_REQUEST = "_Request";
	public static final String FILE_INFIX_UPDATE = "_Update";
	public static final String FILE_INFIX_RECEIPT = "_Receipt";
	public static final String FILE_EXT_REQUEST = ".vlc";
	public static final String FILE_EXT_UPDATE = ".vlu";
	public static final String FILE_EXT_RECEIPT = ".vlr";
}
