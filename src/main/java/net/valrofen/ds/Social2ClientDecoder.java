/*
 * Decodes social-to-client messages. decode reads a short code from bytes 4 and 5 and looks up a
 * Receiver in receiverMap. That receiver parses the rest of the message with a Cursor starting at
 * offset 6 and then calls one of six abstract callbacks. receiverRefMap keeps the original six
 * receivers, so filter can mute codes and cancelFilter can restore them. checkCount bounds every
 * array count read from the wire.
 */
package net.valrofen.ds;

import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class Social2ClientDecoder implements FlooDSDecoder{
  interface Receiver { void decode(byte[] msg) throws FloodsException;}
  /**
   * These codes are octal literals, which here equal decimal 0 to 5.
   */
  public final static short CODE_contacts                =00;
  public final static short CODE_discardAvatarCache      =01;
  public final static short CODE_sendAvatar              =02;
  public final static short CODE_sendOnlines              =03;
  public final static short CODE_message                  =04;
  public final static short CODE_voice                    =05;
  private final static Receiver doNothing=new Receiver() { public void decode(byte[] msg) throws FloodsException{} };
  private FastIdMap<Receiver> receiverMap     =new FastIdMap<Receiver>(6);
  private FastIdMap<Receiver> receiverRefMap =new FastIdMap<Receiver>(6);
  public  short code;

  /**
   * Wire order differs from callback order in places. contacts reads the bans before the vips but
   * passes the vips first. message reads key, text and receiver, then passes the receiver before
   * the text. sendAvatar and voice read the byte array before the string.
   */
  public Social2ClientDecoder() throws FloodsException{
    {receiverMap.put(CODE_contacts,new Receiver(){public void decode(byte[] msg) throws FloodsException{ Cursor c=new Cursor(6);int count=checkCount(ByteUtil.getIntFromByteArray(msg,c),msg);String bans[]=new String[count];for(int i=0;i<count;i++) {String ban=ByteUtil.getStringFromByteArray(msg,c);bans[i]=ban;} count=checkCount(ByteUtil.getIntFromByteArray(msg,c),msg);String vips[]=new String[count];for(int i=0;i<count;i++) {String vip=ByteUtil.getStringFromByteArray(msg,c);vips[i]=vip;}contacts(vips,bans);}});}
    {receiverRefMap.put(CODE_contacts,receiverMap.get(CODE_contacts));}
    {receiverMap.put(CODE_discardAvatarCache,new Receiver(){public void decode(byte[] msg) throws FloodsException{ Cursor c=new Cursor(6);String key=ByteUtil.getStringFromByteArray(msg,c);discardAvatarCache(key);}});}
    {receiverRefMap.put(CODE_discardAvatarCache,receiverMap.get(CODE_discardAvatarCache));}
    {receiverMap.put(CODE_sendAvatar,new Receiver(){public void decode(byte[] msg) throws FloodsException{ Cursor c=new Cursor(6);int count=checkCount(ByteUtil.getIntFromByteArray(msg,c),msg);byte data[]=new byte[count];for(int i=0;i<count;i++) {byte b=ByteUtil.getByteFromByteArray(msg,c);data[i]=b;}String key=ByteUtil.getStringFromByteArray(msg,c);sendAvatar(key,data);}});}
    {receiverRefMap.put(CODE_sendAvatar,receiverMap.get(CODE_sendAvatar));}
    {receiverMap.put(CODE_sendOnlines,new Receiver(){public void decode(byte[] msg) throws FloodsException{ Cursor c=new Cursor(6);int count=checkCount(ByteUtil.getIntFromByteArray(msg,c),msg);String accounts[]=new String[count];for(int i=0;i<count;i++) {String account=ByteUtil.getStringFromByteArray(msg,c);accounts[i]=account;} count=checkCount(ByteUtil.getIntFromByteArray(msg,c),msg);String clans[]=new String[count];for(int i=0;i<count;i++) {String clan=ByteUtil.getStringFromByteArray(msg,c);clans[i]=clan;}sendOnlines(accounts,clans);}});}
    {receiverRefMap.put(CODE_sendOnlines,receiverMap.get(CODE_sendOnlines));}
    {receiverMap.put(CODE_message,new Receiver(){public void decode(byte[] msg) throws FloodsException{ Cursor c=new Cursor(6);String key=ByteUtil.getStringFromByteArray(msg,c);String text=ByteUtil.getStringFromByteArray(msg,c);String receiver=ByteUtil.getStringFromByteArray(msg,c);message(key,receiver,text);}});}
    {receiverRefMap.put(CODE_message,receiverMap.get(CODE_message));}
    {receiverMap.put(CODE_voice,new Receiver(){public void decode(byte[] msg) throws FloodsException{ Cursor c=new Cursor(6);int count=checkCount(ByteUtil.getIntFromByteArray(msg,c),msg);byte data[]=new byte[count];for(int i=0;i<count;i++) {byte b=ByteUtil.getByteFromByteArray(msg,c);data[i]=b;}String talker=ByteUtil.getStringFromByteArray(msg,c);voice(talker,data);}});}
    {receiverRefMap.put(CODE_voice,receiverMap.get(CODE_voice));}
  }
  
  public void filter(short...codes){
    // Mutes codes 0 through 5, then restores each listed code; filter(CODE_message) leaves only
    // message handled.
    for(int i=0;i<6;i++) receiverMap.put(i,doNothing);
    for(short code:codes) {
    	receiverMap.put(code,receiverRefMap.get(code));
    }
  }
  public void cancelFilter(){ 
    // Restores all six handlers from receiverRefMap, undoing any filter.
    for(int i=0;i<6;i++) receiverMap.put(i,receiverRefMap.get(i));
  }

  private static int checkCount(int count, byte[] msg) throws FloodsException{
    // Caps each count at the message size, so a count of 1000000 in a 50-byte message is rejected
    // before any array is allocated.
    if (count<0 || count>msg.length) throw new FloodsException("Invalid element count : "+count);
    return count;
  }
  
  public void decode(byte[] message) throws FloodsException{
   // Bytes 0 to 3, ahead of the code, are not read here.
   try {code=ByteUtil.getShortFromByte(message[4],message[5]);} catch (IndexOutOfBoundsException e) {throw new FloodsException("Message too short.",e);} catch (NullPointerException npe){throw new FloodsException("Message is null.",npe);}
   Receiver receiver=receiverMap.get(code); if (receiver==null) throw new FloodsException("Unknown protocol method #"+code);
   // A FloodsException from a receiver or callback passes through; any other exception is wrapped,
   // with the raw bytes shown as text.
   try {receiver.decode(message);} catch (FloodsException fe){throw fe;} catch (Exception e){throw new FloodsException("Unable to process message : "+new String(message),e);}
  }

  /**
   * Subclasses receive the decoded values; anything these throw other than a FloodsException is
   * wrapped by decode.
   */
  protected abstract void contacts         (String[] vips,String[] bans)                 throws FloodsException; 
  protected abstract void discardAvatarCache(String key)                       throws FloodsException; 
  protected abstract void sendAvatar       (String key, byte[]        bytes)   throws FloodsException; 
  protected abstract void sendOnlines(String[] onlines,String[] clans)   throws FloodsException; 
  protected abstract void message          (String key, String        receiver,String    text)   throws FloodsException; 
  protected abstract void voice            (String key, byte[]        bytes) throws FloodsException; 
}
