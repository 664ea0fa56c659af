/*
 * Shows the license text from the doc folder in a modal dialog and ends the process unless the
 * user agrees. Pressing Agree records acceptance through JCShell, marks the button selected and
 * disposes the dialog. The dialog's close listener then checks that selected state to tell
 * acceptance from a plain close.
 */
package com.ralvelor.id.jc.tools;

import com.ralvelor.id.jc.JCException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

class LicensePanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private final JButton agreeButton = new JButton("Agree");

	public LicensePanel() throws IOException {
		setLayout(new BorderLayout());
		// A missing license file makes the constructor throw a JCException, so no dialog is shown.
		File file = new File(JCShell.getDocFolderPath() + File.separator +"license_terms_conditions.txt");
		if(file.exists()) {
			String license = JCShell.readFileContent(file);
			JTextArea textArea = new JTextArea(license);
			textArea.setFont(new Font("Serif", Font.PLAIN, 16));
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			JScrollPane scroll = new JScrollPane(textArea);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroll.setPreferredSize(new Dimension(600, 500));
			scroll.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Terms and Conditions"),
							BorderFactory.createEmptyBorder(10, 10, 10, 10)),
					scroll.getBorder()));		
			agreeButton.addActionListener(this);
			JPanel pnl = new JPanel (new BorderLayout());
			pnl.add(scroll, BorderLayout.CENTER);
			pnl.add(agreeButton, BorderLayout.PAGE_END);
			add(pnl, BorderLayout.CENTER);
		}else {
			throw new JCException(-8, null, "Failed to read License Agreement.");
		}
	}

	public JButton getAgreeButton() {
		return agreeButton;
	}

	public static void showLicenseDialog() throws IOException {
		// The invisible frame only serves as the dialog's owner.
		final JFrame rootFrame = new JFrame();
		final JDialog dialog = new JDialog(rootFrame, "Install");
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		final LicensePanel panel = new LicensePanel();
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// The selected state is set by actionPerformed before it disposes the window, so
				// an accepted dialog closes without exiting.
				if (panel.getAgreeButton().isSelected()) {
					dialog.dispose();
				} else {
					if(e.paramString().contains("WINDOW_CLOSED")) {
						JCShell.error("License agreement not accepted. Closing JCShell.");
						System.exit(0);
					}
				}
			}
		});

		dialog.getContentPane().add(panel);
		dialog.pack();
		// Modality is set before setVisible, so setVisible blocks the caller until the dialog is
		// closed.
		dialog.setModal(true);
		dialog.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String name = e.getActionCommand();

		if ("Agree".equals(name)) {
			try {
				// An IOException while recording acceptance is rethrown as a JCException, and the
				// dialog stays open.
				JCShell.createLicenseAgreed(JCShell.getDocFolderPath());
			} catch (IOException ce) {
				throw new JCException(-8, null, "Failed to accept License Agreement.");
			}
			// Selecting must come before the dispose below, because disposing fires windowClosed,
			// which exits unless the button is selected.
			getAgreeButton().setSelected(true);
			((Window) getRootPane().getParent()).dispose();
		}
	}
}
