/*
 * Etched border that reports the same configurable inset on all four sides, so the spacing around
 * a framed group can be set in one value.
 */
package com.adobe.devtech.dollyxs;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.EtchedBorder;

class DollyXsFrame_SharedRspBorder extends EtchedBorder 
{
	private static final long serialVersionUID = 1;

	int fInset;
	
	public DollyXsFrame_SharedRspBorder(int inset)
	{
		super();
		fInset = inset;
	}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		super.paintBorder(c, g, x, y, width, height);
	}
	
	public boolean isBorderOpaque()
	{
		return true;
	}
	
	public Insets getBorderInsets(Component c)
	{
		return new Insets(fInset,fInset,fInset,fInset);
	}

	/**
	 * Fills in the caller's Insets object and returns it, instead of allocating a new one.
	 */
	public Insets getBorderInsets(Component c, Insets insets)
	{
		insets.top = insets.bottom = fInset;
		insets.right = insets.left = fInset;
		return insets;
	}
}
