/*
 * Location message body; it adds no members to MessageBody.
 */
package org.briverel.entity;

public class LocationMessageBody extends MessageBody {

}
