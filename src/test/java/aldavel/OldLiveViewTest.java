package aldavel;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.microedition.io.*;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;

/**
 * The older live view against a fake kind-0xCA camera behind the MIDlet's connection: the whole
 * JPEG is kept at 590, and Save Image gives a record the older viewer shows with its time stamp.
 */
public class OldLiveViewTest {
  final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<byte[]>();
  byte[] jpeg;

  static class Dg implements InvocationHandler {
    byte[] data; int length; String address;
    public Object invoke(Object p, Method m, Object[] a) {
      String n = m.getName();
      if (n.equals("getData")) return data;
      if (n.equals("getLength")) return length;
      if (n.equals("getAddress")) return address;
      if (n.equals("setData")) { data = (byte[]) a[0]; length = (Integer) a[2]; }
      return null;
    }
  }

  Object connection(Object p, Method m, Object[] a) throws Exception {
    if (m.getName().equals("newDatagram")) {
      Dg d = new Dg();
      d.data = new byte[(Integer) a[0]];
      d.address = a.length > 1 ? (String) a[1] : null;
      return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Datagram.class}, d);
    }
    Dg d = (Dg) Proxy.getInvocationHandler(a[0]);
    if (m.getName().equals("send")) camera(d);
    if (m.getName().equals("receive")) {
      byte[] r = replies.take();
      System.arraycopy(r, 0, d.data, 0, r.length);
      d.length = r.length;
    }
    return null;
  }

  void camera(Dg d) {
    if (d.address.indexOf("127.0.0.1") >= 0) {
      replies.add(new byte[d.length]); // the client's own wake-up
      return;
    }
    EntryHeader h = new EntryHeader();
    h.fromBytes(d.data, 0);
    if (h.magic4 == 0x3D) {
      Packet2 p = new Packet2();
      p.idBlock = reply(h, 0x3E);
      replies.add(p.toBytes());
    } else if (h.magic4 == 0x48 && jpeg != null) {
      int count = (jpeg.length + 64 + 255) / 256;
      for (int n = 1; n <= count; n++) {
        Frame f = new Frame();
        f.header = reply(h, 0x47);
        f.type = (byte) count;
        f.flags = (byte) n;
        f.body.id = ByteUtils.swapIntBytes(64 + jpeg.length);
        f.body.flag = 'H';
        f.body.extra[0] = f.body.extra[1] = (byte) 0x99;
        int from = n == 1 ? 0 : n * 256 - 320, at = n == 1 ? 64 : 0;
        if (n == 1) System.arraycopy(new byte[] {0x26, 0x12, 0x18, 5, 0x22, 0x45, 0x17}, 0, f.data, 4, 7);
        System.arraycopy(jpeg, from, f.data, at, Math.min(256 - at, jpeg.length - from));
        replies.add(f.toBytes());
      }
      jpeg = null;
    }
  }

  static EntryHeader reply(EntryHeader req, int command) {
    EntryHeader h = new EntryHeader();
    h.fromBytes(req.toBytes(), 0);
    h.magic4 = (byte) command;
    h.accessedTime = 7;
    h.changedTime = ByteUtils.swapIntBytes(ByteUtils.headerChecksum(h));
    return h;
  }

  @Test(timeout = 20000)
  public void savedPictureShowsInTheOlderViewer() throws Exception {
    Object headless = new org.microemu.app.Headless();
    Field f = headless.getClass().getDeclaredField("context");
    f.setAccessible(true);
    DeviceFactory.setDevice(DeviceImpl.create((org.microemu.EmulatorContext) f.get(headless), getClass().getClassLoader(),
        DeviceImpl.DEFAULT_LOCATION, org.microemu.device.j2se.J2SEDevice.class));
    ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator())
        .setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
    ControlCanvas.sourceImage = null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB), "jpg", out);
    jpeg = out.toByteArray();
    byte[] sent = jpeg;
    eCAMitTMIDlet.instance = new eCAMitTMIDlet();
    eCAMitTMIDlet.instance.primaryConnection = (DatagramConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {DatagramConnection.class}, new InvocationHandler() {
          public Object invoke(Object p, Method m, Object[] a) throws Throwable { return connection(p, m, a); }
        });
    ControlCanvas canvas = new ControlCanvas(1, "yes", "127.0.0.2", (char) 9000, (char) 9000, (byte) 0xCA, "1A2B", "",
        "", '-', '-', (byte) 84, "", "", "", '-', '-', (byte) 84, "", "", "", '-', '-', (byte) 84, "", "");
    while (ControlCanvas.sourceImage == null || !"".equals(canvas.message)) Thread.sleep(50);
    canvas.paint(Image.createImage(176, 208).getGraphics());
    ControlCanvas.worker.shutdown();
    assertEquals(sent.length, ControlCanvas.worker.imageLength);
    canvas.commandAction(canvas.saveImageCmd, canvas);
    ImageViewer viewer = new ImageViewer(new CameraSearchForm(null));
    viewer.paint(Image.createImage(176, 208).getGraphics());
    assertEquals(160, viewer.image.getWidth());
    assertEquals("2026/12/18 Fri 22:45:17 ", viewer.label);
  }
}
