// Stand-in for BlockUI (com.ldtteam.blockui), not BlockUI itself: a window built from its XML layout on the class path.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.BOScreen;
import com.ldtteam.blockui.Pane;
import com.ldtteam.blockui.controls.AbstractTextElement;
import com.ldtteam.blockui.controls.Button;
import com.ldtteam.blockui.controls.ButtonImage;
import com.ldtteam.blockui.controls.Text;
import com.ldtteam.blockui.controls.TextFieldVanilla;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BOWindow extends View {
    private final ResourceLocation xml;

    public BOWindow(ResourceLocation xml) {
        this.xml = xml;
        String path = "assets/" + xml.m_135827_() + "/" + xml.m_135815_();
        try (InputStream in = BOWindow.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("BlockUI layout not found: " + path);
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            int[] size = pair(root.getAttribute("size"));
            setSize(size[0], size[1]);
            NodeList nodes = root.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Pane p = pane((Element) nodes.item(i));
                    if (p != null) {
                        addChild(p);
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("BlockUI layout unreadable: " + path + ": " + e, e);
        }
    }

    /** One layout element as a pane (unknown elements are skipped). */
    private static Pane pane(Element e) {
        // Nested elements are never read, so a scrollgroup's rows in the layout are dropped,
        // whereas BlockUI builds nested panes from nested elements.
        Pane p = switch (e.getTagName()) {
            case "text", "label" -> new Text();
            case "button" -> new Button();
            case "buttonimage" -> new ButtonImage();
            case "input" -> new TextFieldVanilla();
            case "scrollgroup" -> new ScrollingView();
            default -> null;
        };
        if (p == null) {
            return null;
        }
        p.setID(e.getAttribute("id"));
        int[] pos = pair(e.getAttribute("pos"));
        int[] size = pair(e.getAttribute("size"));
        p.setPosition(pos[0], pos[1]);
        p.setSize(size[0], size[1]);
        if (p instanceof AbstractTextElement t && e.hasAttribute("label")) {
            t.setText(label(e.getAttribute("label")));
        }
        if (p instanceof ButtonImage b && e.hasAttribute("source")) {
            String[] src = e.getAttribute("source").split(":", 2);
            b.setImage(new ResourceLocation(src[0], src[1]), false);
        }
        return p;
    }

    /** "$(key)" or a bare lang key is translated; other labels are literal text. */
    private static Component label(String raw) {
        if (raw.startsWith("$(") && raw.endsWith(")")) {
            return Component.m_237115_(raw.substring(2, raw.length() - 1));
        }
        return raw.matches("[a-z0-9_]+(\\.[A-Za-z0-9_]+)+") ? Component.m_237115_(raw) : Component.m_237113_(raw);
    }

    private static int[] pair(String s) {
        String[] p = s.isBlank() ? new String[0] : s.trim().split("\\s+");
        return new int[] {p.length > 0 ? Integer.parseInt(p[0]) : 0, p.length > 1 ? Integer.parseInt(p[1]) : 0};
    }

    public ResourceLocation getXmlResourceLocation() {
        return xml;
    }

    /** Shows this window: a BOScreen holding it becomes the open screen. */
    public void open() {
        Minecraft.m_91087_().m_91152_(new BOScreen(this));
    }

    /** Closes this window when it is the open one (back to no screen). */
    public void close() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof BOScreen s && s.getWindow() == this) {
            mc.m_91152_(null);
        }
    }

    public void onOpened() {
    }

    public void onClosed() {
    }

    /** Called every client tick while open. */
    public void onUpdate() {
    }

    /** A key no pane took: Escape closes the window. */
    public boolean onUnhandledKeyTyped(int key, int scanCode) {
        if (key == 256) {
            close();
            return true;
        }
        return false;
    }
}
