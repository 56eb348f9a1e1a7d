/*
 * Message kinds passed with CBData in the group and P2P callbacks.
 */
package org.briverel.entity;

public enum MessageType 
{
	TXT, IMAGE, VOICE, LOCATION, NOTIFY, LABLE
}
