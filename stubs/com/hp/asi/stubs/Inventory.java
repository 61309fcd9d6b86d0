/*
 * A helper of the stand-ins, no stand-in itself: it reads their inventory files (XML files under
 * /inventory/ on the class path), picks out their elements and checks passwords against theirs.
 */
package com.hp.asi.stubs;

import com.hp.asi.core.util.Encryptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an inventory file of the stand-ins. A file that is missing or cannot be read or parsed
 * ends in an IllegalStateException naming it.
 */
public class Inventory
{
    private Inventory()
    {
    }

    /**
     * @return the root element of the inventory file
     */
    public static Element load(String resource)
    {
        return parse(resource, read(resource));
    }

    /**
     * @return the content of the inventory file
     */
    public static byte[] read(String resource)
    {
        InputStream in = Inventory.class.getResourceAsStream(resource);
        if (in == null)
        {
            throw new IllegalStateException("Missing " + resource + " on the class path.");
        }
        try (in)
        {
            return in.readAllBytes();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Unable to read " + resource + ": " + e.getMessage(), e);
        }
    }

    /**
     * @param content the content of the inventory file, as read() returned it
     * @return its root element
     */
    public static Element parse(String resource, byte[] content)
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(content))
                    .getDocumentElement();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to read " + resource + ": " + e.getMessage(), e);
        }
    }

    /**
     * Passwords arrive encrypted with the project's Encryptor, as clients send them; the
     * inventories keep them in clear text.
     *
     * @return true if the encrypted password decrypts to the inventory's clear-text one
     */
    public static boolean isPassword(String encryptedPassword, String password)
    {
        if (encryptedPassword == null)
        {
            return false;
        }
        try
        {
            return Encryptor.getInstance().decrypt(encryptedPassword).equals(password);
        }
        catch (java.security.GeneralSecurityException e)
        {
            return false;
        }
        catch (NumberFormatException e)
        {
            // not in the Encryptor format
            return false;
        }
    }

    /**
     * @return the elements of that tag name directly under the parent, in file order
     */
    public static List<Element> children(Element parent, String tag)
    {
        List<Element> children = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node node = nodes.item(i);
            if (node instanceof Element && tag.equals(node.getNodeName()))
            {
                children.add((Element)node);
            }
        }
        return children;
    }
}
