package com.cyverix.app.model;

import javax.swing.ListModel;

// When the current selected folder for an application changes...
public interface SelectedFolderListener {

	public void selectedFolderChange(ListModel old, ListModel nw);
	
}
