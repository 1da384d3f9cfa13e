/*
 * Interface through which callers fetch parameter data for a given styled element context. It
 * covers the device, object IDs (optionally filtered), single params and their basic info by
 * ObjectID, OID menus by integer id, and the local param owner. It also supplies the menu builder
 * and view factory used to build views, and every method takes the context, so one source can
 * serve several contexts.
 */
package com.tallarix.gear.dashlight.contexts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.gear.dashlight.DataViewFactory;
import com.tallarix.gear.dashlight.IMenuBuilder;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.param.BasicParamInfo;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.OidMenu;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;

public interface IParamSource {
	public ObjectID[] getAllOIDs(IStyledElementContext ctx, boolean filtered);
	public ObjectID[] getAllOIDs(IStyledElementContext ctx);
	public Param<?> getParam(IStyledElementContext ctx, ObjectID oid);
	public IMenuBuilder getMenuBuilder(IStyledElementContext ctx);
	public DataViewFactory getViewFactory(IStyledElementContext ctx);
	public OidMenu getOidMenu(IStyledElementContext ctx, int id);
	public ParamOwner getLocalParamOwner(IStyledElementContext ctx);
	public Device getDevice(IStyledElementContext ctx);
	public BasicParamInfo getBasicParamInfo(IStyledElementContext ctx, ObjectID ob);
}
