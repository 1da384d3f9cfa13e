// Plain stand-in for the sign-in (permissions) service a host hands DashLight through
// DashboardSettings.setPermissionsService: users, passwords and rights come from a small text file.
package com.tallarix.standin;

import com.tallarix.urm.core.permission.IPermissionsService;
import com.tallarix.urm.core.permission.IUserListener;
import com.tallarix.urm.core.userprofile.IUser;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Reads a users file of lines {@code name password right@path ...} ('#' starts a comment). A right
 * holds at its path and everything below it; the path "*" means everywhere. Paths are the hardware
 * identifiers the program asks about, as urm.PermissionUtils converts them ("/" between levels).
 * The user named "guest" is active until someone signs in. promptForSignIn shows a small "Sign In"
 * dialog; a wrong name or password leaves the active user as it was and says so in the dialog.
 * Set the system property standin.signin.trace=true to print each question and answer.
 */
public class StandInSignIn implements IPermissionsService
{
	public static final String GUEST = "guest";

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final List<IUserListener> listeners = new CopyOnWriteArrayList<IUserListener>();
	private final boolean trace = Boolean.getBoolean("standin.signin.trace");
	private volatile User active;

	/** One user of the file; what the program passes along as the active IUser. */
	public static class User implements IUser
	{
		final String name;
		final String password;
		/** right -> paths where it holds */
		final Map<String, List<String>> rights = new LinkedHashMap<String, List<String>>();

		User(String name, String password)
		{
			this.name = name;
			this.password = password;
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	public StandInSignIn(File usersFile) throws IOException
	{
		int n = 0;
		for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8))
		{
			n++;
			int hash = line.indexOf('#');
			String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
			if (f.length == 1 && f[0].isEmpty())
				continue;
			if (f.length < 2)
				throw new IOException(usersFile + " line " + n + ": expected name password right@path ...");
			User u = new User(f[0], f[1]);
			for (int i = 2; i < f.length; i++)
			{
				int at = f[i].indexOf('@');
				if (at <= 0)
					throw new IOException(usersFile + " line " + n + ": expected right@path, got " + f[i]);
				// a path may hold spaces: they are written as '+' in the file
				String path = f[i].substring(at + 1).replace('+', ' ');
				u.rights.computeIfAbsent(f[i].substring(0, at), k -> new ArrayList<String>()).add(path);
			}
			users.put(u.name, u);
		}
		active = users.get(GUEST);
	}

	public boolean isAllowed(String hardwareIdentifier, String propertyKey)
	{
		boolean ok = false;
		for (String p : paths(propertyKey))
			ok |= p.equals("*") || at(hardwareIdentifier, p);
		return trace("isAllowed", hardwareIdentifier, propertyKey, ok);
	}

	public boolean isAllowedAtOrBelow(String hardwareIdentifier, String propertyKey)
	{
		boolean ok = false;
		for (String p : paths(propertyKey))
			ok |= p.equals("*") || at(hardwareIdentifier, p) || at(p, hardwareIdentifier);
		return trace("isAllowedAtOrBelow", hardwareIdentifier, propertyKey, ok);
	}

	/** Whether id is path or below it. */
	private static boolean at(String id, String path)
	{
		return id != null && (id.equals(path) || id.startsWith(path + "/"));
	}

	private List<String> paths(String right)
	{
		User u = active;
		List<String> l = u == null ? null : u.rights.get(right);
		return l == null ? new ArrayList<String>() : l;
	}

	private boolean trace(String what, String id, String right, boolean ok)
	{
		if (trace)
			System.out.println("sign-in: " + active + " " + what + "(" + id + ", " + right + ") = " + ok);
		return ok;
	}

	/**
	 * Signs the user in when the password matches, and tells the listeners; otherwise nothing
	 * changes.
	 */
	public boolean signIn(String name, String password)
	{
		User u = users.get(name);
		if (u == null || !u.password.equals(password))
			return false;
		active = u;
		for (IUserListener l : listeners)
			l.userChanged(this, u);
		return true;
	}

	public IUser getActiveUser()
	{
		return active;
	}

	public void addUserListener(IUserListener listener)
	{
		listeners.add(listener);
	}

	public void removeUserListener(IUserListener listener)
	{
		listeners.remove(listener);
	}

	/** Shows the "Sign In" dialog (waits for it when modal); safe from any thread. */
	public void promptForSignIn(boolean modal)
	{
		Runnable show = () -> {
			JDialog d = new JDialog((java.awt.Frame) null, "Sign In", modal);
			d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			JTextField name = new JTextField(16);
			JPasswordField password = new JPasswordField(16);
			JLabel message = new JLabel("Signed in: " + (active == null ? "nobody" : active.name));
			JButton ok = new JButton("Sign In");
			JButton cancel = new JButton("Cancel");
			ok.addActionListener(e -> {
				if (signIn(name.getText(), new String(password.getPassword())))
					d.dispose();
				else
				{
					message.setText("Wrong user name or password");
					password.setText("");
				}
			});
			cancel.addActionListener(e -> d.dispose());
			JPanel fields = new JPanel(new GridLayout(2, 2, 4, 4));
			fields.add(new JLabel("User"));
			fields.add(name);
			fields.add(new JLabel("Password"));
			fields.add(password);
			JPanel buttons = new JPanel(new GridLayout(1, 2, 4, 4));
			buttons.add(ok);
			buttons.add(cancel);
			JPanel p = new JPanel(new BorderLayout(4, 4));
			p.setBorder(new EmptyBorder(8, 8, 8, 8));
			p.add(fields, BorderLayout.NORTH);
			p.add(message, BorderLayout.CENTER);
			p.add(buttons, BorderLayout.SOUTH);
			d.setContentPane(p);
			d.getRootPane().setDefaultButton(ok);
			d.pack();
			d.setLocationRelativeTo(null);
			d.setVisible(true);
		};
		if (SwingUtilities.isEventDispatchThread() || !modal)
			SwingUtilities.invokeLater(show);
		else
			try
			{
				SwingUtilities.invokeAndWait(show);
			}
			catch (Exception ex)
			{
				throw new IllegalStateException(ex);
			}
	}
}
