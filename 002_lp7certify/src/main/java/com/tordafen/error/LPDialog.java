package com.tordafen.error;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Message dialogs that also show an exception.
 */
public class LPDialog
{
	/**
	 * Shows a message dialog with the message and, below it, the exception.
	 * @param parentComponent The parent of the dialog.
	 * @param message The message.
	 * @param title The title of the dialog.
	 * @param messageType The JOptionPane message type.
	 * @param exception The exception to show.
	 */
	public static void showMessageDialog(Component parentComponent, String message, String title,
			int messageType, Exception exception)
	{
		JOptionPane.showMessageDialog(parentComponent, new Object[] { message, exception.toString() },
				title, messageType);
	}

	/**
	 * Shows a message dialog with the message and the exception, under the default
	 * title of a JOptionPane message dialog.
	 * @param parentComponent The parent of the dialog.
	 * @param message The message.
	 * @param messageType The JOptionPane message type.
	 * @param exception The exception to show.
	 */
	public static void showMessageDialog(Component parentComponent, String message, int messageType,
			Exception exception)
	{
		showMessageDialog(parentComponent, message, UIManager.getString("OptionPane.messageDialogTitle"), //$NON-NLS-1$
				messageType, exception);
	}
}
