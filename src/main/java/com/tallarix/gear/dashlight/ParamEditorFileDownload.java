/*
 * Shows a file name, taken from a choice constraint, next to a save button, and downloads the
 * external object whose id is the parameter value into a local file. The constructor builds a
 * FileDownloadEF. Pressing its button fires the change listeners, and they call saveFile. saveFile
 * asks for a target file through the shared chooser, then fetches the object in a FutureTask
 * driven by a progress dialog. Simple files are written straight from their bytes; other types are
 * written through ExternalObjectSaver. Save failures become an error dialog plus a log entry, and
 * editing is enabled only with a positive id and a fetcher.
 */
package com.tallarix.gear.dashlight;

import com.tallarix.common.connection.util.JavaInfoUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.utils.NamedChoice;
import com.tallarix.gear.dashlight.contexts.IParamViewManager;
import com.tallarix.gear.device.ExternalObject;
import com.tallarix.gear.device.IExternalObjectFetcher;
import com.tallarix.gear.ogp.CommonExternalObjectTypes;
import com.tallarix.gear.ogp.ExternalObjectSaver;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.ConstraintIntChoice;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamInt;
import com.tallarix.gear.param.ParamNumber;
import com.tallarix.gear.uitools.EntryField;
import com.tallarix.gear.upload.FileUploadDialog;
import com.tallarix.gear.upload.IFileSender;
import com.tallarix.gear.upload.IndeterminateFileSender;
import com.tallarix.swingbean.chooser.IFileChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParamEditorFileDownload extends ParamEditor
{
    private static Logger cat = LoggerFactory.getLogger(ParamEditorFileDownload.class);

    private FileLocationUtility fileUtil;
	private IExternalObjectFetcher fetcher;
	private EntryField<Integer> entryField;
	/**
	 * Holds the effective constraint, the override or else the parameter's own, which
	 * getConstraint returns.
	 */
	private Constraint constraintOverride;

	/**
	 * Config key for the save button label; without it the label is "Save".
	 */
	public final static String PROP_BUTTON_TEXT = "w.buttontext";

	public ParamEditorFileDownload(IStyledElementContext context, IParamViewManager dvOwner, IExternalObjectFetcher fetcher, ParamInt param,
	        int index, int orientation, ConstraintIntChoice constraintOverride, Map<String, String> configOverrides)
			throws ParamViewException {
		super(context, dvOwner, param, index, configOverrides);
		// A non-null override wins; any constraint that is not a choice constraint makes
		// construction throw.
		Constraint constraint = (constraintOverride == null) ? param.getConstraint() : constraintOverride;

        if (!(constraint instanceof ConstraintIntChoice)) {
            throw new ParamViewException("Choice constraints are required for this type of parameter editor");
        }
        this.constraintOverride = constraint;
		ConstraintIntChoice pConstraint = (ConstraintIntChoice) constraint;

        fileUtil = FileLocationUtility.getDefault();
		this.fetcher = fetcher;

		// The parameter's current int value is the object id and becomes the field's initial
		// value.
		this.entryField = new FileDownloadEF(pConstraint.getChoices(), param.getValue(index).intValue());
		setEntryField(this.entryField);

		// The save button's notifyListeners reaches this listener. IO and unsupported-object
		// errors from saveFile are shown in a modal dialog and logged instead of propagating.
		this.entryField.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
	        	Param<?> param = getParam();
	        	if (param != null) {
	        		try {
	        			saveFile();
	        		} catch (IOException ioException) {
	        		    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(getControl()), ioException.getMessage(), "Save Failed", JOptionPane.ERROR_MESSAGE);
                        cat.error("Unable to save file with ID:" + param.getValueAsString(getIndex()), ioException);
	        		} catch (ExternalObjectSaver.UnsupportedObjectException unsupportedException) {
	        		    JOptionPane.showMessageDialog(JOptionPane.getFrameForComponent(getControl()), unsupportedException.getMessage(), "Save Failed", JOptionPane.ERROR_MESSAGE);
                        cat.error("Unable to save file with ID:" + param.getValueAsString(getIndex()), unsupportedException);
	        		}
	        	}
			}

		});
	}

	protected void displayParamValue(Param<?> param) {
		if (param instanceof ParamInt) {
			this.entryField.setValue(((ParamInt)param).getValue(getIndex()).intValue());
		}
	}

	public void saveFile() throws IOException, ExternalObjectSaver.UnsupportedObjectException {
		final int oid = getFileOID();
		// With an id of zero or less, or no fetcher, nothing downloads and the editor is made
		// non-editable instead.
		if (oid > 0 && this.fetcher != null) {
		    boolean cont = false;
			String fileName = entryField.getSetting();
			// The choice name may carry format commands. A "dt:" command sets the dialog title,
			// and the format info is stripped before the name is offered as the default file name.
			String[] formatCommands = getContext().getControlFormatter().getFormatCommands(fileName);

			String dialogTitle = "Save File";
			if (formatCommands != null) {
				fileName = getContext().getControlFormatter().removeFormatInfo(fileName);
				for (String cmd : formatCommands) {
					if (cmd.startsWith("dt:")) {
						dialogTitle = cmd.substring(3);
						break;
					}
				}
			}

			String[] extensions = null;
			// The chooser filter comes from the text after the last dot. For example, "log.txt"
			// gives "TXT Files<ext:txt>", while "name." or a name with no dot gives no filter.
			if (fileName != null) {
				int lastDot = fileName.lastIndexOf('.');
				if (lastDot >= 0 && lastDot < (fileName.length()-1)) {
					String extension = fileName.substring(lastDot+1);
					extensions = new String[] { extension.toUpperCase() + " Files<ext:" + extension + ">"};
				}
			}
			IFileChooser jfc = this.fileUtil.getSharedChooser(dialogTitle, fileName, extensions);

			int retVal = jfc.showSaveDialog(JOptionPane.getFrameForComponent(getControl()), true);
			if (retVal == JFileChooser.APPROVE_OPTION) {
                // Stores the chosen folder so the shared chooser can start there next time.
                this.fileUtil.saveUploadDirectory(jfc.getCurrentDirectory());
                cont = true;
            }

			if (cont) {
				// The fetch is wrapped in a FutureTask so the progress dialog's sender can run it
				// and the code below can cancel it.
				FutureTask<ExternalObject> future = new FutureTask<ExternalObject>(new Callable<ExternalObject>()
				{
					public ExternalObject call() throws Exception {
						return fetcher.getExternalObject(oid, true, false);
					}
				});

				IFileSender sender = new IndeterminateFileSender(future, "DashBoard", jfc.getSelectedFile().getName());
				FileUploadDialog downloadDialog = new FileUploadDialog(JOptionPane.getFrameForComponent(getControl()), "Downloading File");
				downloadDialog.sendFile(sender);
				// On a sender error the task is cancelled. The error is rethrown only if the user
				// did not cancel the dialog, so a user-cancelled download ends quietly.
				if (sender.getException() != null) {
				    future.cancel(true);
				    if (!downloadDialog.isCancelled()) {
				        throw sender.getException();
				    }
				    return;
				} else if (future.isDone() && !downloadDialog.isCancelled()) {


				    ExternalObject obj = null;
				    try {
				        // InterruptedException and ExecutionException are rewrapped as
				        // IOException. The cause is attached except on Java 5, whose IOException
				        // has no constructor taking a cause.
				        obj = future.get();
				    } catch (Exception e) {
				        // catch InterruptException, ExecutionException
				        if (!JavaInfoUtils.isJava5()) {
				            throw new IOException(e.getMessage(), e);
				        } else {
				            throw new IOException(e.getMessage());
				        }
				    }

				    // weve got the external object, now we have to figure out how to save it
				    if (obj != null) {
				        OutputStream fos = null;
				        // Simple files are written from their raw bytes and always invalidated
				        // afterwards. Other types are written by ExternalObjectSaver and
				        // invalidated only when its cache is disabled.
				        if (obj.getObjectType() == CommonExternalObjectTypes.EO_SIMPLE_FILE) {
				            try {
				                fos = new FileOutputStream(jfc.getSelectedFile());
				                fos.write(obj.getBytes(false));
				                fos.close();
				            } finally {
				                obj.invalidate();
				                if (fos != null) {
				                    try {
				                        fos.close();
				                    } catch (Exception e) {
				                        // squash
				                    }
				                }
				            }
				        } else {
				            ExternalObjectSaver eos = null;
				            try {
				                eos = new ExternalObjectSaver(obj);

				                fos = new FileOutputStream(jfc.getSelectedFile());
				                eos.writeDataToStream(fos);
				            } finally {
				                if (eos != null) {
				                    if (eos.isCacheDisabled()) {
				                        obj.invalidate();
				                    }
				                }
				                if (fos != null) {
				                    try {
				                        fos.close();
				                    } catch (Exception e) {
				                        // squash
				                    }
				                }
				            }

				        }
				    }
				} else {
                    // cancel the task.
                    future.cancel(true);
				}
			}
		} else {
		    setEditable(false);
		}
	}

	/**
	 * Returns -1 when the parameter is not an int or its value is null; callers treat any id of
	 * zero or less as no file.
	 */
	protected int getFileOID() {
		int oid = -1;
		Param<?> param = getParam();
		if (param instanceof ParamInt) {
			Number num = ((ParamInt)param).getValue(getIndex());
			if (num != null) {
				oid = num.intValue();
			}
		}
		return oid;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.dashlight.ParamEditor#getControl()
	 */
	public JComponent getControl() {
		return entryField.getControl();
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.dashlight.ParamEditor#getFillHint()
	 */
	public int getFillHint() {
		return DataView.FILL_NONE;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.gear.dashlight.ParamEditor#setEditable(boolean)
	 */
	public void setEditable(boolean editable) {
	    // The requested state is ANDed with a positive id and a non-null fetcher, so the field
	    // cannot become editable without something to download.
	    entryField.setEditable(editable && (getFileOID() > 0) && (fetcher != null));
	}

	/**
	 * Entry field whose value is the object id; the displayed text is the name of the matching
	 * choice.
	 */
	public class FileDownloadEF extends EntryField<Integer>
	{

		private JPanel panel;
		private JButton saveButton;
		private JTextField nameDisplay;
		private NamedChoice[] choices;

		public FileDownloadEF(NamedChoice[] choices, Integer theValue)
		{
			// Colour changes on the panel are forwarded only to the name field, while the panel
			// itself stays transparent. The null checks cover calls made before nameDisplay is
			// assigned, such as during JPanel construction.
			JPanel fileDownload = new JPanel(new GridBagLayout())
			{
                private static final long serialVersionUID = 1205802088485917478L;

                @Override
			  	public void setBackground(Color bg) {
			  		if (nameDisplay != null) {
			  			nameDisplay.setBackground(bg);
			  		}
			  	}

			  	@Override
			  	public void setForeground(Color fg) {
			  		if (nameDisplay != null) {
			  			nameDisplay.setForeground(fg);
			  		}
			  	}
			};
            fileDownload.setOpaque(false);

			String buttonText = getConfigProperty(PROP_BUTTON_TEXT);
			if (buttonText == null) {
				buttonText = "Save";
			}
			saveButton = new JButton(buttonText);
			saveButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e) {
					// Pressing the button notifies this field's change listeners, which start the
					// download in the outer editor.
					notifyListeners();
				}
			});

			nameDisplay = new JTextField("default");
			nameDisplay.setEditable(false);

			this.choices = choices;
			// The field is widened to fit the longest choice name, plus one underscore's width and
			// the field's left and right insets, so any choice name fits.
			int myWidth = (int) nameDisplay.getPreferredSize().getWidth();
			if(choices != null)
			{
				int padWidth = nameDisplay.getFontMetrics(nameDisplay.getFont()).stringWidth("_"); 
				for(int i = 0; i < choices.length; ++i) {
					int tmpWidth = nameDisplay.getFontMetrics(nameDisplay.getFont()).stringWidth(choices[i].getName());
					tmpWidth += padWidth;
					tmpWidth += nameDisplay.getInsets().left;
					tmpWidth += nameDisplay.getInsets().right;
					if( tmpWidth > myWidth )
						myWidth = tmpWidth;
				}
			}
			nameDisplay.setPreferredSize( new Dimension( myWidth, (int)nameDisplay.getPreferredSize().getHeight() ) );
			
			// The name field stretches horizontally in column 1 with a 2-pixel gap before the
			// button in column 2.
			fileDownload.add(nameDisplay, new GridBagConstraints(1,1,1,1,1.0,0,GridBagConstraints.CENTER,GridBagConstraints.HORIZONTAL,new Insets(0, 0, 0, 2),0,0));
			fileDownload.add(saveButton, new GridBagConstraints(2,1,1,1,0,0,GridBagConstraints.CENTER,GridBagConstraints.BOTH,new Insets(0, 0, 0, 0),0,0));

			panel = fileDownload;
			// The initial value is stored while the field is editable, and the field is then left
			// non-editable.
			setEditable(true);
			setValue(theValue, false);
			setEditable(false);
		}

		public JComponent getControl() {
			return panel;
		}

		public JComponent getEditingControl() {
			return panel;
		}

		public String getSetting() {
			// Returns the raw choice name including format info; saveFile strips that info itself.
			return findChoice(this.getValue()).getName();
		}

		@Override
		protected void setAppropriateBorder() {
			// The save button's enabled state follows the field's editability.
			saveButton.setEnabled(isEditable());
			setAppropriateBorder(nameDisplay);
		}

		private NamedChoice findChoice(int oid) {
			if (choices != null) {
				for (int i=0; i<choices.length; i++) {
					if (choices[i].getValue() == oid) {
						return choices[i];
					}
				}
			}
			// Ids with no matching choice get a placeholder choice named "default" instead of
			// null.
			return new NamedChoice(oid, "default");
		}

		@Override
		public void updateControls() {
			int oid = this.getValue();
			// Ids of zero or less show "Invalid file" with the button disabled. Otherwise the name
			// is shown without format info, and the button is enabled unless the parameter is
			// read-only.
			if (oid > 0) {
				String fullValue = findChoice(oid).getName();
				String[] formatCommands = getContext().getControlFormatter().getFormatCommands(fullValue);
				String fileName = getContext().getControlFormatter().removeFormatInfo(fullValue);
				nameDisplay.setText(fileName);

				Param<?> param = getParam();
				if (param != null) {
					saveButton.setEnabled(!param.isReadOnly());
				} else {
					saveButton.setEnabled(false);
				}
				String saveButtonText = "Save";
				// The button text is reset and formatted only when format commands exist, using
				// "bt:" if present and otherwise "Save". With no format commands the existing
				// label is kept.
				if (formatCommands != null) {
					for (String cmd : formatCommands) {
						if (cmd.startsWith("bt:")) {
							saveButtonText = cmd.substring(3);
							break;
						}
					}
					saveButton.setText(saveButtonText);
					getContext().getControlFormatter().formatControl(fullValue, saveButton);
					panel.validate();
					panel.repaint();
				}
			} else {
			    nameDisplay.setText("Invalid file");
				saveButton.setEnabled(false);
			}
		}
	}

	@Override
	public int getWidgetHint() {
		return ParamNumber.WIDGET_FILE_DOWNLOAD;
	}

	@Override
	public Constraint getConstraint() {
		return this.constraintOverride;
	}
}
