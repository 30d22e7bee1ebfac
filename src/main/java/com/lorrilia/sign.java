/*
 * A Swing applet that captures a handwritten signature and can draw one back from text. Mouse
 * presses and drags add Line segments to the shared myLines vector, and each mouse release adds a
 * "b" marker that ends the stroke. signature() turns that vector into space-separated integers.
 * parseAndDrawSignatureString reads such text back into lines and repaints them, and it removes
 * the mouse listeners so the signature cannot be edited. init builds the panel and then calls
 * getSignature, which clears the vector and attaches the listeners, so capture works only after
 * that call.
 */
package com.lorrilia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JPanel;

public class sign extends JApplet implements MouseMotionListener, MouseListener
{
    private Point myLastPoint;
    private JPanel myPanel;
    /**
     * Holds Line objects and "b" stroke-end marker strings mixed together, so every reader must
     * check the element type.
     */
    private Vector myLines;
    /**
     * Starts at 450 and is only read or written through its getter and setter.
     */
    private int signatureJPEGPixelWidth = 450;

    /**
     * Starts at -1, below any on-panel coordinate, so the first drag is never taken as a repeat.
     */
    private int lastX = -1;
    private int lastY = -1;


    public int getSignatureJPEGPixelWidth() {
        return signatureJPEGPixelWidth;
    }


    public void setSignatureJPEGPixelWidth(int signatureJPEGPixelWidth) {
        this.signatureJPEGPixelWidth = signatureJPEGPixelWidth;
    }

    public void clear()
    {
        // Only the vector and the panel area are reset; myLastPoint keeps its value.
        myLines = new Vector();
        Graphics g = getGraphics();
        Dimension panelSize = myPanel.getSize();
        g.clearRect(myPanel.getX(), myPanel.getY(), (int)panelSize.getWidth(), (int)panelSize.getHeight());
    }


    public void paint(Graphics g)
    {
        Dimension panelSize = myPanel.getSize();
        g.clearRect(myPanel.getX(), myPanel.getY(), (int)panelSize.getWidth(), (int)panelSize.getHeight());

        // The background is set again on each paint because clearRect fills with the current
        // background colour.
        myPanel.setBackground(Color.WHITE);

        Iterator i = myLines.iterator();
        while(i.hasNext())
        {
            Object next = i.next();

            // Stroke separators ("b") carry no line to draw
            if (!(next instanceof Line))
                continue;

            Line aLine = (Line)next;
            g.drawLine((int)aLine.getFirstPoint().getX(), (int)aLine.getFirstPoint().getY(), (int)aLine.getSecondPoint().getX(), (int)aLine.getSecondPoint().getY());
        }
    }


    public void start()
    {
        
    }


    public void init()
    {

        String version = "1.001.0001";

        System.out.println("Signature Applet: " + version);

        // The vector must exist before getSignature, which clears it.
        myLines = new Vector();
        createAndShowGUI();

        getSignature();
    }


    private class Line
    {
        Point firstPoint;
        Point secondPoint;


        public Line(Point firstPoint, Point secondPoint)
        {
            this.firstPoint = firstPoint;
            this.secondPoint = secondPoint;
        }

        public Point getFirstPoint() {
            return firstPoint;
        }

        public Point getSecondPoint() {
            return secondPoint;
        }

        public void setFirstPoint(Point firstPoint) {
            this.firstPoint = firstPoint;
        }

        public void setSecondPoint(Point secondPoint) {
            this.secondPoint = secondPoint;
        }
    }


    public void parseAndDrawSignatureString(String signatureCordinates)
    {
        myLines.removeAllElements();

        myPanel.removeMouseListener(this);
        myPanel.removeMouseMotionListener(this);

        // Strokes are split on the "b" markers that signature() writes.
        String strokes[] = signatureCordinates.split("b");

        for (int i = 0; i < strokes.length; i++)
        {
            String strings[] = strokes[i].split(" ");

            // Tokens are read as x,y pairs stepping by two, and each pair is joined to the pair
            // after it.
            for (int j = 0; j < strings.length - 1; j = j + 2)
            {
                int x1, y1, x2, y2;
                Point point1, point2;

                // Allow a single dot to be drawn
                if (strings.length == 2)
                {
                    x1 = Integer.valueOf(strings[j]).intValue();
                    y1 = Integer.valueOf(strings[j+1]).intValue();
                    point1 = new Point(x1, y1);
                    point2 = new Point(x1, y1);
                    myLines.add(new Line(point1, point2));
                }

                else if (j == strings.length - 2) // last pair is the end point of the previous line
                    continue;

                else if (j == strings.length - 3)
                {
                    x1 = Integer.valueOf(strings[j]).intValue();
                    y1 = Integer.valueOf(strings[j+1]).intValue();
                    point1 = new Point(x1, y1);
                    point2 = new Point(x1, y1);
                    myLines.add(new Line(point1, point2));
                }

                else
                {
                    x1 = Integer.valueOf(strings[j]).intValue();
                    y1 = Integer.valueOf(strings[j+1]).intValue();
                    x2 = Integer.valueOf(strings[j+2]).intValue();
                    y2 = Integer.valueOf(strings[j+3]).intValue();
                    point1 = new Point(x1, y1);
                    point2 = new Point(x2, y2);
                    myLines.add(new Line(point1, point2));
                }
            }
        }

        // Paints at once through getGraphics instead of waiting for a repaint.
        paint(getGraphics());
    }


    public BufferedImage resizeImageToWidth(BufferedImage image, int pixelWidth)
    {
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        double imageRatio = (double) imageWidth / imageHeight;

        // For a 900x300 image sized to 450 wide, the ratio is 3.0 and the height is 150; the cast
        // truncates any fraction.
        int height = (int) (pixelWidth / imageRatio);

        BufferedImage resizedImage = new BufferedImage(pixelWidth, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics2D = resizedImage.createGraphics();
        graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics2D.drawImage(image, 0, 0, pixelWidth, height, null);

        return resizedImage;
    }

    private void createAndShowGUI()
    {
        myPanel = new JPanel();
        myPanel.setBackground(Color.WHITE);
        add(myPanel);
        myPanel.setVisible(true);
    }


    public void mouseDragged(final MouseEvent e)
    {
        // Draws straight onto the applet's graphics, so the stroke shows at once, and paint
        // redraws it later from myLines.
        final Graphics g = getGraphics();
        // Drag events that repeat the last position are dropped so they don't add zero-length
        // lines.
        if(e.getX() == lastX && e.getY() == lastY)
            return;
        else
        {
            lastX= e.getX();
            lastY= e.getY();
        }

        // Relies on mousePressed having set myLastPoint for this stroke.
        g.drawLine((int)myLastPoint.getX(), (int)myLastPoint.getY(), lastX, lastY);

        addNewPoint(new Point(e.getX(), e.getY()));
    }


    private void addNewPoint(Point newPoint)
    {
        // The first point of a stroke is paired with itself, so a single click is stored as a dot.
        if(myLastPoint == null)
            myLastPoint = newPoint;
        myLines.add(new Line(myLastPoint, newPoint));
        myLastPoint = newPoint;
    }

    public void mouseMoved(MouseEvent e)
    {

    }


    public void mouseClicked(MouseEvent e)
    {
        
    }


    public void mouseEntered(MouseEvent e)
    {
        
    }


    public void mouseExited(MouseEvent e)
    {
        
    }


    public void mouseReleased(MouseEvent e)
    {
        // The marker ends the stroke, and clearing myLastPoint keeps the next press from joining
        // onto this stroke.
        myLines.add("b");
        myLastPoint = null;
    }


    public void mousePressed(MouseEvent e)
    {
        addNewPoint(new Point(e.getX(), e.getY()));

        Graphics g = getGraphics();
        g.drawRect(e.getX(), e.getY(), 0, 0);
    }


    public String signature()
    {
        Iterator i = myLines.iterator();
        String stringToReturn = "";

        while(i.hasNext())
        {
            Object next = i.next();

            // Each marker adds " b", and each Line adds its four integers followed by a space. A
            // press at (10,10), a drag to (12,12) and a release give "10 10 10 10 10 10 12 12  b".
            if (next.equals("b"))
                stringToReturn += " b";

            else
            {
                Line aLine = (Line)next;
                stringToReturn += (int)aLine.getFirstPoint().getX() + " " + (int)aLine.getFirstPoint().getY() +
                                  " " + (int)aLine.getSecondPoint().getX() + " " + (int)aLine.getSecondPoint().getY() + " ";
            }
        }

        return stringToReturn;
    }


    public void getSignature()
    {
        // Clears any earlier or parsed signature before the listeners are attached again, which
        // re-enables capture after parseAndDrawSignatureString removed them.
        myLines.removeAllElements();
        myPanel.addMouseMotionListener(this);
        myPanel.addMouseListener(this);
    }

}
