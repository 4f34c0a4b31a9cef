/*
 * Contract for a group member: an int id, a full JID, a name, an image Uri and a role that is
 * either moderator or participant, each readable and settable.
 */
package com.tp.msharp.client.group;

import android.net.Uri;

public interface IMSharpGroupMember {

  public int getId();

  public void setId(int inId);

  public String getFullJID();

  public void setFullJID(String inFullJID);

  public String getName();

  public void setName(String inName);

  public Uri getImage();

  public void setImage(Uri inImage);

  public GroupRole getGroupRole();

  public void setGroupRole(GroupRole inGroupRole);

  public enum GroupRole { moderator, participant};
}
