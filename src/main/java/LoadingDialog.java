import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;

class LoadingDialog extends Dialog
{
    final GameBoyCPU gameBoyCPU;
    
    // Repaints the dialog and both loading indicators with their own graphics contexts
    public void paintAll(Graphics g)
    {
        // Ignores the passed Graphics and paints through the CPU's dialog reference, so each
        // component draws on the graphics context it obtains itself.
        // Each context is disposed once drawn, as this runs for every frame of the animation.
        for (Component c : new Component[] { gameBoyCPU.loadingDialog, gameBoyCPU.romLoading, gameBoyCPU.ramLoading }) {
            Graphics graphics = c.getGraphics();
            c.paint(graphics);
            graphics.dispose();
        }
    }
    LoadingDialog(GameBoyCPU gameBoyCPU, Frame owner, String title, boolean modal)
    {
        // Frame owner, title and modal flag go straight to Dialog.
        super(owner, title, modal);
        this.gameBoyCPU = gameBoyCPU;
    }
}
