/*
 * Decodes client-to-social messages by reading a short method code from bytes 2 and 3 and passing
 * the message to the Receiver mapped to that code. The single code, 0, reads a string from offset
 * 4 and calls the abstract getAvatar. receiverRefMap keeps the original receivers, so filter can
 * mute codes and cancelFilter can restore them.
 */
package net.valrofen.ds;

import net.britenix.floods.FlooDSDecoder;
import net.britenix.floods.FloodsException;
import net.britenix.util.ByteUtil;
import net.britenix.util.Cursor;
import net.britenix.util.struct.FastIdMap;

public abstract class Client2SocialDecoder implements FlooDSDecoder{
  interface Receiver { void decode(byte[] msg) throws FloodsException;}
  public final static short CODE_getAvatar               =00;
  private final static Receiver doNothing=new Receiver() { public void decode(byte[] msg) throws FloodsException{} };
  private FastIdMap<Receiver> receiverMap     =new FastIdMap<Receiver>(1);
  private FastIdMap<Receiver> receiverRefMap =new FastIdMap<Receiver>(1);
  public  short code;

  public Client2SocialDecoder() throws FloodsException{
    {receiverMap.put(CODE_getAvatar,new Receiver(){public void decode(byte[] msg) throws FloodsException{ Cursor c=new Cursor(4);String key=ByteUtil.getStringFromByteArray(msg,c);getAvatar(key);}});}
    {receiverRefMap.put(CODE_getAvatar,receiverMap.get(CODE_getAvatar));}
  }
  
  public void filter(short...codes){
    // Mutes code 0 first, then restores each listed code from receiverRefMap, so only the listed
    // codes keep their handlers.
    for(int i=0;i<1;i++) receiverMap.put(i,doNothing);
    for(short code:codes) {
    	receiverMap.put(code,receiverRefMap.get(code));
    }
  }
  public void cancelFilter(){ 
    for(int i=0;i<1;i++) receiverMap.put(i,receiverRefMap.get(i));
  }
  
  public void decode(byte[] message) throws FloodsException{
   // code is overwritten on every call and holds the last message's code; a short or null array
   // becomes a FloodsException.
   try {code=ByteUtil.getShortFromByte(message[2],message[3]);} catch (IndexOutOfBoundsException e) {throw new FloodsException("Message too short.",e);} catch (NullPointerException npe){throw new FloodsException("Message is null.",npe);}
   Receiver receiver=receiverMap.get(code); if (receiver==null) throw new FloodsException("Unknown protocol method #"+code);
   // A FloodsException passes through unchanged; any other exception is wrapped, with the raw
   // bytes shown as text.
   try {receiver.decode(message);} catch (FloodsException fe){throw fe;} catch (Exception e){throw new FloodsException("Unable to process message : "+new String(message),e);}
  }

  protected abstract void getAvatar        (String key)                             throws FloodsException; 
}
