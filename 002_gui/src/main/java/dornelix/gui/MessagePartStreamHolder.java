package dornelix.gui;

import java.io.InputStream;

import dornelix.core.common.StreamHolder;
import dornelix.core.mail.Message;

/**
 * Holds a binary part of an Oliva message and provides it as a stream.
 */
public class MessagePartStreamHolder implements StreamHolder {
  
  private Message olivaMessage = null;
  
  private int partNo = -1;
  
  public MessagePartStreamHolder(Message olivaMessage, int partNo)
  {
    this.olivaMessage = olivaMessage;
    this.partNo = partNo;
  }
  
  /**
   * Each call asks the message for the part again, so the part is read only when a stream is
   * requested.
   */
  public InputStream getInputStream() throws Exception
  {
    return olivaMessage.getBinaryPart(partNo);
  }

}
