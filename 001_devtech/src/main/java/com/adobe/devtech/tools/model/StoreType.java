/*
 * Three store kinds as bare constants, with no fields or behaviour.
 */
package com.adobe.devtech.tools.model;

public enum StoreType{
	ANDROID,
	APPLE,
	WINDOWS;
	
}
