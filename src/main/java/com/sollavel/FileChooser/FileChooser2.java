package com.sollavel.FileChooser;

/**
 * The chooser for the second file slot: its own extra names.
 */
public class FileChooser2 extends FileChooser {

	@Override
	protected String extensionExtra() {
		return "filterFileExtension2";
	}

	@Override
	protected String resultExtra() {
		return "fileSelected2";
	}
}
