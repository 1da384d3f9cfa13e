// Replacement for the maker's oglml library, which cannot be had: written from this project's callers.
package com.tallarix.common.oglml.widgets;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel that paints an image, at its own size or stretched to the panel. Scripts find it by id
 * and change the image.
 */
public class ImagePane extends JPanel
{
	private static final long serialVersionUID = 1L;

	private Image image;
	private boolean stretch = false;

	public ImagePane()
	{
		setOpaque(false);
	}

	public ImagePane(Image image)
	{
		this();
		setImage(image);
	}

	public Image getImage()
	{
		return image;
	}

	public void setImage(Image image)
	{
		this.image = image != null ? new ImageIcon(image).getImage() : null;
		revalidate();
		repaint();
	}

	/** Shows the image at the URL (or none for null). */
	public void setImage(URL url)
	{
		setImage(url != null ? new ImageIcon(url).getImage() : null);
	}

	/** Shows the image at the URL given as text (or none for null/empty). */
	public void setImageURL(String url) throws java.net.MalformedURLException
	{
		setImage(url != null && !url.isEmpty() ? new URL(url) : null);
	}

	public boolean isStretch()
	{
		return stretch;
	}

	public void setStretch(boolean stretch)
	{
		this.stretch = stretch;
		repaint();
	}

	@Override
	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet() || image == null)
		{
			return super.getPreferredSize();
		}
		return new Dimension(Math.max(0, image.getWidth(this)), Math.max(0, image.getHeight(this)));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (image == null)
		{
			return;
		}
		if (stretch)
		{
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		}
		else
		{
			g.drawImage(image, 0, 0, this);
		}
	}
}
