/*
 * Asks for a password in an 8-character masked field and hands it to one of two screens: a
 * ControlCanvas owner, or a CameraCanvas set through the second constructor. That constructor runs
 * the owner constructor with null and then sets canvas, and commandAction checks canvas first, so
 * a non-null canvas always takes the canvasAction path. In the owner path, OK writes the key into
 * key1 to key4 by presetIndex, passes it to the static ControlCanvas.worker and sets its state to
 * 4, while Cancel sets state 3. Both then bring the owner back with needsClear set and repaint it.
 */
package aldavel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.TextField;

public class PasswordForm extends Form
  implements CommandListener
{
  ControlCanvas owner;
  /** Set instead of owner when the form serves the live view's CameraCanvas. */
  CameraCanvas canvas;
  String password = "";
  TextField passwordField = new TextField("Enter Password :", "", 8, TextField.PASSWORD);
  /**
   * Blank space of 200 by 58 appended above the field, pushing it down the form.
   */
  Spacer spacer = new Spacer(200, 58);

  public PasswordForm(ControlCanvas owner) {
    super("Please Enter Password:");
    this.owner = owner;
    try {
      buildForm();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.passwordField.setString(this.password);
  }

  public PasswordForm(CameraCanvas canvas) {
    this((ControlCanvas) null);
    this.canvas = canvas;
  }

  private void buildForm() throws Exception {
    setCommandListener(this);
    // Handlers test only getCommandType, so Cancel (EXIT) and OK (OK) are told apart by type
    // alone.
    addCommand(new Command("Cancel", Command.EXIT, 1));
    addCommand(new Command("OK", Command.OK, 1));
    this.passwordField.setPreferredSize(200, 44);


    append(this.spacer);
    append(this.passwordField);
    setTitle("");
  }

  public void commandAction(Command command, Displayable displayable) {
    if (this.canvas != null) {
      canvasAction(command);
      return;
    }
    if (command.getCommandType() == Command.EXIT) {
      ControlCanvas.worker.state = 3;
      eCAMitTMIDlet.display.setCurrent(this.owner);
      this.owner.needsClear = true;
      this.owner.repaint();
    } else if (command.getCommandType() == Command.OK) {
      // A presetIndex outside 1 to 4 stores no key, yet the password still reaches the worker
      // below.
      switch (this.owner.presetIndex) {
        case 1:
          this.owner.key1 = this.passwordField.getString();

          break;
        case 2:
          this.owner.key2 = this.passwordField.getString();

          break;
        case 3:
          this.owner.key3 = this.passwordField.getString();

          break;
        case 4:
          this.owner.key4 = this.passwordField.getString();
      }

      ControlCanvas.worker.password = this.passwordField.getString();
      ControlCanvas.worker.state = 4;

      eCAMitTMIDlet.display.setCurrent(this.owner);
      this.owner.needsClear = true;
      this.owner.repaint();
    }
  }

  /**
   * OK stores the key in the canvas's extraN for its selectedIndex (channel N + 1) and gives it to
   * the session, which reconnects (state 4); Cancel leaves the session idle (state 3).
   */
  private void canvasAction(Command command) {
    if (command.getCommandType() == Command.EXIT) {
      CameraCanvas.peerSession.state = 3;
    } else if (command.getCommandType() == Command.OK) {
      String key = this.passwordField.getString();
      switch (this.canvas.selectedIndex) {
        case 1: this.canvas.extra0 = key; break;
        case 2: this.canvas.extra1 = key; break;
        case 3: this.canvas.extra2 = key; break;
        case 4: this.canvas.extra3 = key; break;
        case 5: this.canvas.extra4 = key; break;
        case 6: this.canvas.extra5 = key; break;
        case 7: this.canvas.extra6 = key; break;
        case 8: this.canvas.extra7 = key; break;
        case 9: this.canvas.extra8 = key; break;
        case 10: this.canvas.extra9 = key; break;
        case 11: this.canvas.extra10 = key; break;
        case 12: this.canvas.extra11 = key; break;
        case 13: this.canvas.extra12 = key; break;
        case 14: this.canvas.extra13 = key; break;
      }
      CameraCanvas.peerSession.password = key;
      CameraCanvas.peerSession.state = 4;
    } else {
      // Any other command type returns here, leaving this form on screen and the session state
      // unchanged.
      return;
    }
    eCAMitTMIDlet.display.setCurrent(this.canvas);
    this.canvas.needsRedraw = true;
    this.canvas.repaint();
  }
}
