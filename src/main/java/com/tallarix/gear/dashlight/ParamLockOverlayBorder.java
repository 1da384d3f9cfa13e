package com.tallarix.gear.dashlight;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/**
 * This border paints a lock icon if the component is user-interactive but
 * locked because of rights.
 */
public class ParamLockOverlayBorder extends AbstractBorder 
{
	private static final long serialVersionUID = -4869590745597780996L;
	
	/**
	 * Shared by every instance and loaded on the first locked paint. A failed read leaves it null,
	 * so each later locked paint tries the read again.
	 */
	private static Image lockImage = null;
	private static int imageWidth;
	private static int imageHeight;
	private boolean cacheValid = false;
	private boolean rightsLocked;
	private ParamView param;
	
	public ParamLockOverlayBorder(ParamView param)
	{
		super();
		this.param = param;
	}
	
	public boolean isRightsLocked()
	{
		//We just want the state at the instant we want to paint.
		//We know that our repaint request come from Swing (or whoever),
		//so we should be on the event dispatch thread. If the 
		//cache is valid, then we don't bother getting the latest state,
		//so it should always be from the event dispatch thread.
		if (!cacheValid)
		{
			// The flag is set before the query, so the rights state is read only once. It stays
			// fixed until invalidateCache() is called.
			cacheValid = true;
			rightsLocked = param.isRightsLocked();
		}
		
		// The lock counts only for params the user could otherwise write. Read-only and UI-only
		// params never show it.
		if (rightsLocked && (param.getParam() != null) && !param.getParam().isReadOnly() && !param.getParam().isUIOnly())
			return true;
		
		return false;
	}
	
	public void invalidateCache()
	{
		cacheValid = false;
	}
	
	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) 
	{
		// Nothing is painted while unlocked, and the zero insets from AbstractBorder leave the
		// layout unchanged either way.
		if (!isRightsLocked())
			return;
		
        if (lockImage == null)
        {
        	try (InputStream in = getClass().getResourceAsStream("images/lock-border-overlay.png"))
        	{
        		lockImage = ImageIO.read(in);
            	imageWidth = lockImage.getWidth(null);
            	imageHeight = lockImage.getHeight(null);
			} 	catch (IOException e) 
			{
			}
        }
        
        // Anchors the image to the bottom-right corner. With width 100 and a 16-pixel image, it is
        // drawn at x + 84.
        g.drawImage(lockImage, x + (width - imageWidth), y + (height - imageHeight), imageWidth, imageHeight, null);
	}
	
	/**
	 * Installs a ParamLockOverlayBorder on this component as a border. This border
	 * will paint a lock icon in the bottom right corner of the component if the
	 * user can see but not interact with the given param
	 */
	public static void installAsBorder(final JComponent comp, final ParamView param)
	{
		installAsBorder(comp, param, true);
	}
	
	/**
	 * Installs a ParamLockOverlayBorder on this component as a border. This border
	 * will paint a lock icon in the bottom right corner of the component if the
	 * user can see but not interact with the given param
	 * 
	 * @param addListener If true, adds a mouse listener to the component that opens the login screen if double
	 * clicked while locked out, and re-installs the border when the component's border changes. Otherwise,
	 * no listeners will be added.
	 */
	public static void installAsBorder(final JComponent comp, final ParamView param, boolean addListener)
	{
		Border originalBorder = comp.getBorder();
		// An existing outer lock border means nothing is added. This also stops the "border"
		// listener from wrapping again when our own setBorder fires it.
		if ((originalBorder instanceof CompoundBorder) && ((CompoundBorder)originalBorder).getOutsideBorder() instanceof ParamLockOverlayBorder)
			return;
		
		final ParamLockOverlayBorder myBorder = new ParamLockOverlayBorder(param);
		comp.setBorder(BorderFactory.createCompoundBorder(myBorder, originalBorder));
		
		if (addListener)
		{
			MouseListener listener = new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e) 
				{
					// Only a left-button double click (count 2 or more) opens the login screen.
					if ((e.getClickCount() >= 2) && (e.getButton() == MouseEvent.BUTTON1))
					{
						if (myBorder.isRightsLocked())
							DashboardSettings.getFrameConnectionManager().showLoginScreen();
					}
				}
			};
			
			// Added to comp and to every child present now, so clicks on children also reach it.
			// Children added later do not get it.
			installListenerRecursive(listener,comp);
			
			//Since comp's border could change, we need to add ourselves again if necessary.
			//The case where we add another ParamLockOverlayBorder is handled above.
			comp.addPropertyChangeListener("border", new PropertyChangeListener()
			{
				@Override
				public void propertyChange(PropertyChangeEvent evt) 
				{
					// False here, so a re-install never adds more listeners.
					installAsBorder(comp, param, false);
				}
			});
		}
	}
	
	private static void installListenerRecursive(MouseListener listener, Component comp)
	{
		if (comp == null)
			return;
		
		comp.addMouseListener(listener);
		if (comp instanceof Container)
		{
			for (Component c: ((Container)comp).getComponents())
				installListenerRecursive(listener,c);
		}
	}
}
