/*
 * Shows a Swing Yes/No dialog on the server machine asking whether to add a player; prompt returns
 * 0 for Yes, 1 for No, or -1 if the window is closed.
 */
package net.obvabex.oasis;

import javax.swing.JOptionPane;

public class OASISDialog extends OASIS {

	public static void main(String[] args) {
	}
	
	public int prompt(String player) {
		Object[] options = {"Yes", "No"};
		return JOptionPane.showOptionDialog(null, "Would you like to add " + player + " to the allowed list?" + "\n" +
				"Note: This will also move the player out of the waitingroom", "OASIS", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, options, options[0]);
	}

}
