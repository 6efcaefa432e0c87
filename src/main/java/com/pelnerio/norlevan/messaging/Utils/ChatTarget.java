/*
 * Wraps either a one-to-one Smack Chat or a MultiUserChat so callers can carry one object for both
 * kinds of conversation. It also holds a participants key, a room name and a status code. The
 * participants key is either a single id or, when built from a list, the sorted ids joined by
 * underscores; for a room with no list it falls back to the room address. Room names set here are
 * also broadcast through ChatEngine, while reads prefer the live room subject over the stored
 * name.
 */
package com.pelnerio.norlevan.messaging.Utils;

import android.text.TextUtils;

import com.pelnerio.norlevan.messaging.ChatEngine;

import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jxmpp.jid.EntityBareJid;

/**
 * A simple wrapper over both Chat object and MUC object
 * for convenience in handling normal chat and MUC chat
 */
public class ChatTarget {

    private Object chat;
    private String participants;
    private String roomName;
    // status code, 110 until markMoved() or markRedirected() is called
    private int status = 110;

    public ChatTarget( Object chat)
    {
        // Any other type is rejected at construction, so getChat only ever returns one of these
        // two types.
        if(chat instanceof Chat || chat instanceof MultiUserChat)
            this.chat = chat;
        else
            throw new IllegalArgumentException("Please give Chat or MultiUserChat object here!");
    }

    public ChatTarget( Object chat, String participants)
    {
        this(chat);
        setParticipants(participants);
    }

    public Object getChat()
    {
        return chat;
    }

    public void setParticipants(String username)
    {
        participants = username;
    }

    public void setParticipant(EntityBareJid jid)
    {
        setParticipants(jid.toString());
    }

    public void setParticipantList(List<String> users)
    {
        // For a one-to-one chat, a null or empty list leaves the key as it was.
        if(users != null && !users.isEmpty())
            setParticipants(joinParticipants(users));
        else
        {
            if(chat instanceof MultiUserChat)
                setParticipant(((MultiUserChat)chat).getRoom());
        }
    }

    public void setRoomName(String subject)
    {
        this.roomName = subject;
        if(chat instanceof MultiUserChat)
        {
            MultiUserChat muc = (MultiUserChat)chat;
            ChatEngine.notifyListeners(muc.getRoom().toString(), subject);
        }
    }

    public boolean hasSubject()
    {
        String subject = ((MultiUserChat)chat).getSubject();
        return !TextUtils.isEmpty(subject);
    }

    public String getRoomName(){
        if(chat instanceof MultiUserChat)
        {
            MultiUserChat muc = (MultiUserChat)chat;
            String subject = muc.getSubject();
            if(!TextUtils.isEmpty(subject))
                return subject;
        }

        return roomName;
    }

    public void markMoved()
    {
        status = 301;
    }

    public void markRedirected()
    {
        status = 307;
    }

    public boolean isMoved()
    {
        return status == 301;
    }

    public boolean isRedirected()
    {
        return status == 307;
    }

    private static String joinParticipants(List<String> participants)
    {
        // Sorts the caller's list in place, so the same members in any order give the same key:
        // [bob, alice] becomes alice_bob. The list must not be empty, which setParticipantList
        // checks before calling.
        Collections.sort(participants);
        StringBuilder sb = new StringBuilder();

        sb.append(participants.get(0));

        int numParticipants = participants.size();
        for(int i=1; i < numParticipants; i++)
        {
            sb.append("_");
            sb.append(participants.get(i));
        }

        return sb.toString();
    }


}
