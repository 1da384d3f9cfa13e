// Plain stand-in for the OGLML engine's upload interface: written from this project's callers.
package com.tallarix.common.oglml.ogscript;

import java.awt.Component;
import java.io.File;

/**
 * Uploads a file for a script (context attribute "OGScriptUploadHandler").
 */
public interface IUploadHandler
{
	public void doFileUpload(File file, Component parentComponent);
}
