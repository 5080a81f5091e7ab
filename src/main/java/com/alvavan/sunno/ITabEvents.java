/*
 * Lets a component be told to refresh its tab display.
 */
package com.alvavan.sunno;

public interface ITabEvents {
	
	void updateTab();
}
