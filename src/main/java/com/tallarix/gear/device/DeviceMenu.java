/*
 * Keeps an ordered list of OidMenu entries, with no null or equal duplicates, under one menu ID.
 * It renumbers every entry after each insert, removal or replacement, so an entry's number carries
 * this menu's ID in its high byte and its list position in its low byte. Mutators are
 * synchronized, while the copy-on-write list lets iteration, size and position lookup run without
 * the lock. Read and write access are decided by the frame connection manager from an identifier
 * built from the owner.
 */
package com.tallarix.gear.device;

import com.tallarix.gear.dashlight.DashboardSettings;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.urm.IPermissionIdentifiableObject;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceMenu implements IPermissionIdentifiableObject, Iterable<OidMenu>
{
    /**
     * These values are shifted into the high byte of each entry's number by updateNumbers.
     */
    public static final int              MENU_ID_STATUS = 0x00;
    public static final int              MENU_ID_CONFIG = 0x01;
    public static final int              MENU_ID_EXTRA = 0x02;

    private String                         name;
    private int menuID;

    private IPermissionIdentifiableObject  ownerID;
    private List<OidMenu> list = new CopyOnWriteArrayList<OidMenu>();

    public DeviceMenu(String pname, int menuID)
    {
        name = pname;
        this.menuID = menuID;
    }

    public DeviceMenu(String pname, IPermissionIdentifiableObject ownerID, int menuID)
    {
        this(pname, menuID);
        setOwner(ownerID);
    }

    public void setOwner(IPermissionIdentifiableObject ownerID)
    {
        this.ownerID = ownerID;
    }

    public int getMenuSize()
    {
        return list.size();
    }

    public String getName()
    {
        return name;
    }

    public void clear()
    {
        list.clear();
    }

    protected void updateNumbers()
    {
        int i = 0;
        for (OidMenu menu : list)
        {
            // For example, menuID 1 with three entries gives them 0x0100, 0x0101 and 0x0102.
            menu.setMenuID(((menuID << 8) & 0xFFFF) | i);
            i++;
        }
    }

    /**
     * Returns false for null or for an entry already present by equals; an index outside 0 to size
     * throws from the list, as List.add does.
     */
    public synchronized boolean addMenu(OidMenu menu, int index)
    {
        // Dont add null/existing menu to list
        
        if (menu == null || list.contains(menu))
            return false;

        list.add(index, menu);
        updateNumbers();
        return true;
    }
    
    public synchronized boolean addMenu(OidMenu menu)
    {
        // Dont add null/existing menu to list
        
        if (menu == null || list.contains(menu))
            return false;  
         
        list.add(menu);
        updateNumbers();
        return true;
    }
    
    public synchronized boolean removeMenu(OidMenu menu)
    {
        if (menu != null && list.remove(menu))
        {
            updateNumbers();
            return true;
        }
        return false;
    }

    public synchronized int indexOf(OidMenu menu)
    {
        if (menu == null)
            return -1;
        return list.indexOf(menu);
    }

    public String getHardwareIdentifier()
    {
        if (ownerID == null)
            return null;

        // For an owner identifier X and menuID 2 the result is X<br>menu2; it is null when there
        // is no owner or the owner has no identifier.
        String hardwareID = ownerID.getHardwareIdentifier();
        if (hardwareID != null)
            return hardwareID + "<br>menu" + menuID;

        return null;
    }

    public synchronized void replaceMenu(OidMenu oldMenu, OidMenu newMenu)
    {
        // When either side is null, only a non-null newMenu is appended, through addMenu and its
        // duplicate check; an oldMenu that is not in the list leaves everything unchanged.
        if (oldMenu == null || newMenu == null)
        {
            if (newMenu != null)
                addMenu(newMenu);
        }
        else
        {
            int index = list.indexOf(oldMenu);
            if (index >= 0)
            {
                list.remove(index);
                list.add(index, newMenu);
                updateNumbers();

                // The old entry learns of its replacement only after the new one holds its
                // position and number.
                oldMenu.menuReplaced(newMenu);
            }
        }    
    }

    public int size()
    {
        return list.size();
    }

    public Iterator<OidMenu> iterator()
    {
        return list.iterator();
    }
    
    public int getMenuID()
    {
        return menuID;
    }
    
    public void setMenuID(int menuID)
    {
        this.menuID = menuID;
    }
       
    /**
     * This is a linear scan that skips nulls and returns the first entry whose static ID matches,
     * or null if none does.
     */
    public OidMenu getMenuByStaticID(int staticID)
    {
        for(Iterator<OidMenu> it = iterator(); it.hasNext();)
        {
            OidMenu menu = it.next();
            if(menu != null && menu.getStaticMenuID() == staticID)
                return menu;
        }
        
        return null;
    }
    
    public OidMenu getMenu(int menuID)
    {
        // Only the low byte is kept, so a full entry number such as 0x0102 maps to position 2; a
        // position past the end gives null.
        menuID = (byte)menuID & 0xFF; // Only allow low byte to be used for menu ID
        
        if (menuID >= 0 && menuID < list.size())
        {
            return list.get(menuID);
        }
        
        return null;
    }
    
    public boolean isHidden()
    {
        // The menu is hidden unless read access is allowed at or below its identifier; isReadOnly
        // makes the same check for write.
        return !(DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(
                getHardwareIdentifier(), "read"));
    }
    
    public boolean isReadOnly()
    {
        return !(DashboardSettings.getFrameConnectionManager().isAllowedAtOrBelow(
                getHardwareIdentifier(), "write"));     
    }
    
    public String toString()
    {
        // Produces the name followed by the entries in parentheses, for example Config (a, b).
        StringBuffer sb = new StringBuffer(getName());
        
        sb.append(" (");
        Iterator<OidMenu> iter = iterator();
        while (iter.hasNext())
        {
            OidMenu menu = iter.next();
            sb.append(menu);
            if (iter.hasNext())
            {
                sb.append(", ");
            }
        }
        sb.append(")");
        return sb.toString();
    }
}
