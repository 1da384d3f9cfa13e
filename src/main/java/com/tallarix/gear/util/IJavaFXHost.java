/*
 * Host side of the widget: whatever can display the JavaFX scene a widget builds.
 */
package com.tallarix.gear.util;

import javafx.scene.Scene;

public interface IJavaFXHost {
	void setScene(Scene scene);
}
