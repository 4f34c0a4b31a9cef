/*
 * Plain mutable record of one group member: id, display name, full JID, image Uri and a moderator
 * or participant role. It is built either from explicit values or from a contact, and each setter
 * overwrites its own field.
 */
package com.tp.msharp.client.group.impl;

import android.net.Uri;

import com.tp.msharp.client.contact.IMSharpContact;
import com.tp.msharp.client.group.IMSharpGroupMember;

public class MSharpGroupMember implements IMSharpGroupMember {
  private int id = 0;
  private String name;
  private String fullJID;
  private Uri image;
  private GroupRole groupRole;

  public MSharpGroupMember(int inId, String inName, String inFullJID, Uri inImage, GroupRole inGroupRole) {
    id = inId;
    name = inName;
    fullJID = inFullJID;
    image = inImage;
    groupRole = inGroupRole;
  }

  /**
   * Copies the id, short user name and full JID from the contact. The image starts as null and
   * only gets a value through setImage.
   */
  public MSharpGroupMember(IMSharpContact inContact, GroupRole inGroupRole) {
    id = inContact.getId();
    name = inContact.getShortUserName();
    fullJID = inContact.getFullJID();
    image = null;

    groupRole = inGroupRole;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String inName) {
    name = inName;
  }

  @Override
  public Uri getImage() {
    return image;
  }

  @Override
  public void setImage(Uri inImage) {
    this.image = inImage;
  }

  @Override
  public GroupRole getGroupRole() {
    return groupRole;
  }

  @Override
  public void setGroupRole(GroupRole inGroupRole) {
    groupRole = inGroupRole;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public void setId(int inId) {
    id = inId;
  }

  @Override
  public String getFullJID() {
    return fullJID;
  }

  @Override
  public void setFullJID(String inFullJID) {
    this.fullJID = inFullJID;
  }
}
