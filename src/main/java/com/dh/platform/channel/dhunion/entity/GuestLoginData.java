package com.dh.platform.channel.dhunion.entity;

/** The DH server's answer to a guest login that did not log in; result 5: linked to bindChannel. */
public class GuestLoginData {
    public int result;
    public LinkedInfo[] bindChannel;
}
