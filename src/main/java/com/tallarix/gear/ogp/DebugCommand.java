package com.tallarix.gear.ogp;

/**
 * OGP request which contains an ASCII command string for a device to
 * interpret.
 *
 * <p>This request provides a way to send test commands to an embedded device
 * with a uniform API.
 *
 * <p>The message format is:
 * <br>Byte 0 &nbsp; &nbsp; &nbsp; &nbsp;  MS packer header flag
 * <br>Byte 1 &nbsp; &nbsp; &nbsp; &nbsp;  Message Type
 * <br>Byte 2..n &nbsp; &nbsp; &nbsp; ASCII command string, terminated by a
 * zero byte
 */
public class DebugCommand extends OgpRequest {
  /** Text string to send to the device. */
  private String commandString;

  /**
   * Instantiate a new debug request.
   *
   * @param inCommand Debug string to send to the device.
   */
  public DebugCommand(String inCommand) {
    // Message type 68; unlike the fixed-size requests, this passes 0 here because the content
    // length depends on the command string.
    super(OgpTypes.TEXT_COMMAND, 0);
    commandString = inCommand;
  }

  /** @return Message content. */
  @Override
  public byte[] getContent() {
    // getBytes() uses the platform default charset, so non-ASCII characters may become several
    // bytes or a replacement character.
    byte[] oldData = commandString.getBytes();
    byte[] newData = new byte[oldData.length + 1];
    System.arraycopy(oldData, 0, newData, 0, oldData.length);
    // Zero terminator required by the format; a zero byte inside the command ends it early on the
    // device.
    newData[oldData.length] = 0;
    return newData;
  }

  /**
   * Obtain the command string this request is sending to the device.
   *
   * @return Command string sent to the device.
   */
  public String getCommandString() {
    return commandString;
  }
}
