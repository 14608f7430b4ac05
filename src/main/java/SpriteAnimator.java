/**
 * Plays one sequence of a Sprite over time and draws its current frame. draw may call advance
 * first, which counts ticks against the delay stored in frameRefs, steps frameIndex, and wraps to
 * 0 with finished set at the sequence end; setAnimId clears that progress only when the sequence
 * changes. Drawing goes through GameView.screenGraphics.
 */
public final class SpriteAnimator 
{

  public Sprite    sprite;
  public int       x;
  public int       y;
  public int       offsetY;
  public int       animId;
  public int       frameIndex;
  public int       frameTick;
  public int       speed;
  /**
   * Scales x before the screen offset; e.g. x 40, multiplier 1, screenX 10 draw at 30.
   */
  public int       xMultiplier;    
  
  public boolean finished = false;    
  /**
   * When set, a finished animation keeps drawing as it restarts.
   */
  public boolean looping  = false;
  
  /**
   * Delay of the last entry examined, shared by every animator.
   */
  public static int currentDelay;    
  
  //###############################################
  //            SpriteAnimator
  //###############################################  
  public SpriteAnimator(Sprite spr) 
  {
    sprite = spr;

    speed      = 1;
    xMultiplier = 1;
  }
  
  //###############################################
  //            setPosition
  //###############################################  
  public final void setPosition(int x, int y) 
  {
    this.x = x;
    this.y = y;
  }
  
  //###############################################
  //              setAnimId
  //###############################################  
  public final void setAnimId(int animId) 
  {
    // Setting the same id keeps the current progress.
    if(this.animId != animId) { 
      frameTick = 0;
      frameIndex = 0;
      finished = false;
    }
    this.animId = animId;
  }
  
  //###############################################
  //               advance
  //###############################################      
  public final void advance(boolean advanceTicks)
  {
    try
    {
      int idx = sprite.sequenceStarts[animId] + frameIndex;

      // The delay is byte 1 of the five-byte entry.
      currentDelay = sprite.frameRefs[(idx * 5) + 1];

      // no delay? just leave.
      if(currentDelay == 0) return;

      frameTick += speed;
      // E.g. delay 4 and speed 1 change frames every fourth call.
      if (frameTick < currentDelay) return;

      // restart the tick count
      frameTick = 0;

      // loop increment the frame
      if(++frameIndex < sprite.sequenceLengths[animId]) return;

      // tell the client the anim has finished.
      frameIndex = 0;
      // finished stays set after the wrap; only a different animId clears it.
      finished = true;
    }
    catch (Exception e)
    {
      System.out.println("Error UpdateAnim");       
      e.printStackTrace();
    }
  }
  
  //###############################################
  //                draw
  //###############################################    
  public final void draw(int screenX, int screenY, int anchor, boolean advanceTicks) 
  {
    if (advanceTicks)
    {
      advance(advanceTicks);
    }    

    // A finished animation stops drawing unless looping is set.
    if (!looping && finished )
    {
      return;
    }

    sprite.drawSequenceFrame(GameView.screenGraphics, animId, frameIndex, xMultiplier * x - screenX, y + offsetY - screenY);    
  }  
}
