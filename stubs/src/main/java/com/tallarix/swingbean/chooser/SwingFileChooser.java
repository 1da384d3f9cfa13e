// Replacement for the maker's swingbean library, which cannot be had: written from this project's callers.
package com.tallarix.swingbean.chooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

/**
 * IFileChooser over a JFileChooser.
 */
class SwingFileChooser implements IFileChooser
{
	private final JFileChooser chooser = new JFileChooser();

	SwingFileChooser(boolean images)
	{
		if (images)
		{
			chooser.setAccessory(new ImagePreview());
		}
	}

	@Override
	public int showOpenDialog(Component parent)
	{
		return chooser.showOpenDialog(parent);
	}

	@Override
	public int showSaveDialog(Component parent, boolean confirmOverwrite)
	{
		while (true)
		{
			int result = chooser.showSaveDialog(parent);
			File f = chooser.getSelectedFile();
			if (result != JFileChooser.APPROVE_OPTION || !confirmOverwrite || f == null || !f.exists())
			{
				return result;
			}
			int answer = JOptionPane.showConfirmDialog(parent, f.getName() + " already exists.  Do you want to replace it?",
					"Confirm Save", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (answer == JOptionPane.YES_OPTION)
			{
				return result;
			}
			if (answer != JOptionPane.NO_OPTION)
			{
				return JFileChooser.CANCEL_OPTION;
			}
		}
	}

	@Override
	public int showDialog(Component parent, String approveButtonText)
	{
		return chooser.showDialog(parent, approveButtonText);
	}

	@Override
	public File getSelectedFile()
	{
		return chooser.getSelectedFile();
	}

	@Override
	public void setSelectedFile(File file)
	{
		chooser.setSelectedFile(file);
	}

	@Override
	public File getCurrentDirectory()
	{
		return chooser.getCurrentDirectory();
	}

	@Override
	public void setCurrentDirectory(File dir)
	{
		chooser.setCurrentDirectory(dir);
	}

	@Override
	public void setDialogTitle(String title)
	{
		chooser.setDialogTitle(title);
	}

	@Override
	public void setAcceptAllFileFilterUsed(boolean used)
	{
		chooser.setAcceptAllFileFilterUsed(used);
	}

	@Override
	public void clearFileFilters()
	{
		// The accept-all filter stays when it is in use.
		chooser.resetChoosableFileFilters();
	}

	@Override
	public void addChoosableFileFilter(FileFilter filter)
	{
		// The first filter added after the accept-all one stays active; later ones are only
		// offered.
		FileFilter current = chooser.getFileFilter();
		chooser.addChoosableFileFilter(filter);
		if (current != null && current != chooser.getAcceptAllFileFilter())
		{
			for (FileFilter f : chooser.getChoosableFileFilters())
			{
				if (f == current)
				{
					chooser.setFileFilter(current);
					break;
				}
			}
		}
	}

	@Override
	public FileFilter getAcceptAllFileFilter()
	{
		return chooser.getAcceptAllFileFilter();
	}

	@Override
	public FileFilter getFileFilter()
	{
		return chooser.getFileFilter();
	}

	@Override
	public void setFileFilter(FileFilter filter)
	{
		chooser.setFileFilter(filter);
	}

	/** Scaled preview of the image file selected in the chooser. */
	private class ImagePreview extends JPanel
	{
		private static final long serialVersionUID = 1L;
		private final JLabel label = new JLabel("", SwingConstants.CENTER);

		ImagePreview()
		{
			super(new BorderLayout());
			setPreferredSize(new Dimension(160, 160));
			add(label, BorderLayout.CENTER);
			chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e -> show((File) e.getNewValue()));
		}

		private void show(File f)
		{
			label.setIcon(null);
			if (f == null || !f.isFile())
			{
				return;
			}
			ImageIcon icon = new ImageIcon(f.getPath());
			int w = icon.getIconWidth(), h = icon.getIconHeight();
			if (w <= 0 || h <= 0)
			{
				return;
			}
			double scale = Math.min(1.0, Math.min(150.0 / w, 150.0 / h));
			label.setIcon(new ImageIcon(icon.getImage().getScaledInstance(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)),
					Image.SCALE_SMOOTH)));
		}
	}
}
