/*
 * Builds outgoing client-to-social messages directly in the caller's ByteBuffer backing array.
 * Each method writes its method code as a short at offset 4, then its fields. It then passes the
 * end index to setIntToLeadBytes, sets the buffer limit there and returns the same buffer. Strings
 * go out as a one-byte length from a cast of length() followed by the string, and arrays as an int
 * count followed by their elements. The buffer must expose an array large enough for the whole
 * message.
 */
package net.valrofen.ds;

import java.nio.ByteBuffer;

import net.britenix.util.ByteUtil;

public class Client2SocialEncoder{
  /**
   * Holds no per-call state, so one shared instance can serve all callers.
   */
  public final static Client2SocialEncoder instance=new Client2SocialEncoder();

  /**
   * The methods write literal codes equal to these values rather than reading the fields, so
   * reassigning a field does not change what is sent.
   */
  public static short MSGID_authenticate         =   0;
  public static short MSGID_getAvatar            =   1;
  public static short MSGID_getOnlineAccounts    =   2;
  public static short MSGID_uptStatus           =     3;
  public static short MSGID_message               =  4;
  public static short MSGID_message2Clan        =    5;
  public static short MSGID_createClan           =   6;
  public static short MSGID_joinClan             =   7;
  public static short MSGID_message2Party        =   8;
  public static short MSGID_promotion             =  9;
  public static short MSGID_voip                   = 10;
  
  public ByteBuffer authenticate(ByteBuffer buffer,long token,String account){
    byte[] response=buffer.array();
    // Offset 4 leaves room for the leading int, which is written last from idx, the total length
    // including those four bytes.
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)0,response,idx);
    // The length is written as a byte ahead of the string; "bob" is preceded by 3.
    response[idx++]=(byte)account.length();idx=ByteUtil.addString2ByteArray(account,response,idx);
    idx = ByteUtil.addLong2ByteArray   (token,response,idx);
    // Setting the limit at idx makes the readable range end exactly at the message end.
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
  public ByteBuffer getAvatar(ByteBuffer buffer,String key,boolean wr){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)1,response,idx);
    response[idx++]=(byte)key.length();idx=ByteUtil.addString2ByteArray(key,response,idx);
    // The boolean follows the key.
    idx = ByteUtil.addBoolean2ByteArray(wr,response,idx);   
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
  public ByteBuffer getOnlineAccounts(ByteBuffer buffer){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)2,response,idx);
    // Carries only the code, so the message is 6 bytes: the 4 lead bytes plus the 2 code bytes.
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
  public ByteBuffer uptStatus      (ByteBuffer buffer,String[] list,byte status){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)3,response,idx);
    // The account count is written as an int before the accounts, and the status byte comes after
    // the list.
    idx=ByteUtil.addInt2ByteArray(list.length,response,idx);
    for(String account:list) {response[idx++]=(byte)account.length();idx=ByteUtil.addString2ByteArray(account,response,idx);}
    idx=ByteUtil.addByte2ByteArray(status,response,idx);
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
  public ByteBuffer message(ByteBuffer buffer,String to,String text){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)4,response,idx);
    // The text goes out before the recipient, which is the reverse of the parameter order.
    response[idx++]=(byte)text.length();idx=ByteUtil.addString2ByteArray(text,response,idx);
    response[idx++]=(byte)to  .length();idx=ByteUtil.addString2ByteArray(to  ,response,idx);
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  } 
  public ByteBuffer message2Clan       (ByteBuffer buffer,String text){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)5,response,idx);
    response[idx++]=(byte)text.length();idx=ByteUtil.addString2ByteArray(text,response,idx);
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  } 
  public ByteBuffer createClan         (ByteBuffer buffer,String clan,long token){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)6,response,idx);
    response[idx++]=(byte)clan.length();idx=ByteUtil.addString2ByteArray(clan,response,idx);
    idx = ByteUtil.addLong2ByteArray   (token,response,idx);
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  } 
  public ByteBuffer joinClan           (ByteBuffer buffer,String account,String text,boolean inOut){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)7,response,idx);
    response[idx++]=(byte)account.length();idx=ByteUtil.addString2ByteArray(account,response,idx);
    // The inOut flag sits between the account and the text.
    idx = ByteUtil.addBoolean2ByteArray(inOut,response,idx);   
    response[idx++]=(byte)text   .length();idx=ByteUtil.addString2ByteArray(text   ,response,idx);
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
  public ByteBuffer message2Party      (ByteBuffer buffer,String to[],String text){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)8,response,idx);
    response[idx++]=(byte)text.length();idx=ByteUtil.addString2ByteArray(text,response,idx);
    // The text comes first, then the recipient count and the names.
    idx=ByteUtil.addInt2ByteArray(to.length,response,idx);
    for(String account:to) {response[idx++]=(byte)account.length();idx=ByteUtil.addString2ByteArray(account,response,idx);}
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
  public ByteBuffer promotion       (ByteBuffer buffer,String account,String text){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)9,response,idx);
    response[idx++]=(byte)account.length();idx=ByteUtil.addString2ByteArray(account,response,idx);
    response[idx++]=(byte)text   .length();idx=ByteUtil.addString2ByteArray(text   ,response,idx);
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
  public ByteBuffer voip               (ByteBuffer buffer,String[] party,byte[] data){
    byte[] response=buffer.array();
    int idx=4;
    idx=ByteUtil.addShort2ByteArray((short)10,response,idx);
    // The payload is written byte by byte after its int length, then the party list as a count
    // plus length-prefixed names.
    idx = ByteUtil.addInt2ByteArray    (data.length ,response,idx); for(byte _data:data) idx=ByteUtil.addByte2ByteArray(_data,response,idx);
    idx = ByteUtil.addInt2ByteArray    (party.length,response,idx); for(String __data:party) {response[idx++]=(byte)__data.length();idx=ByteUtil.addString2ByteArray(__data,response,idx);}
    ByteUtil.setIntToLeadBytes(idx,response); buffer.limit(idx); return buffer;
  }
}
