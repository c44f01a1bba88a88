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
        Graphics dialog = gameBoyCPU.loadingDialog.getGraphics();
        gameBoyCPU.loadingDialog.paint(dialog);
        dialog.dispose();
        Graphics rom = gameBoyCPU.romLoading.getGraphics();
        gameBoyCPU.romLoading.paint(rom);
        rom.dispose();
        Graphics ram = gameBoyCPU.ramLoading.getGraphics();
        gameBoyCPU.ramLoading.paint(ram);
        ram.dispose();
    }
    LoadingDialog(GameBoyCPU gameBoyCPU, Frame owner, String title, boolean modal)
    {
        // Frame owner, title and modal flag go straight to Dialog.
        super(owner, title, modal);
        this.gameBoyCPU = gameBoyCPU;
    }
}
