/*
 * A parsed element carrying an AiCommand. getValueStr returns the constant's name, such as
 * WAKE_UP, which NlElement.toString prints.
 */
package com.ralvavo.nlp;

public class NlCommand
  extends NlElement
{
  private AiCommand command;
  
  public NlCommand(AiCommand command)
  {
    this.command = command;
  }
  
  public AiCommand getCommand()
  {
    return this.command;
  }
  
  public String getValueStr()
  {
    return this.command.name();
  }
}
