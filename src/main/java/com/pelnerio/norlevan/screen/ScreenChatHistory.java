package com.pelnerio.norlevan.screen;

/**
 * The chat of a meeting's group, opened from the meeting details with the same extras as
 * ScreenChat ("chat.partnerid", "chat.isgroupchat").
 */
public class ScreenChatHistory extends ScreenChat {
}
