package com.tordafen.lp7.cluster;

/**
 * The name of the file that an LP7 document holds.
 */
public class LP7ContentFileInformation {

	private String fileName;

	private String fileExtension;

	/**
	 * @param fileName
	 *            the name without its extension, e.g. "report"
	 * @param fileExtension
	 *            the extension without its dot, e.g. "pdf"
	 */
	public LP7ContentFileInformation(String fileName, String fileExtension) {
		this.fileName = fileName;
		this.fileExtension = fileExtension;
	}

	/**
	 * @return the name without its extension
	 */
	public String getFileName() {
		return this.fileName;
	}

	/**
	 * @return the extension without its dot
	 */
	public String getFileExtension() {
		return this.fileExtension;
	}
}
