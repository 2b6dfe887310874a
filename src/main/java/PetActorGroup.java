import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dyna.media.ImageLoader;

/**
 * The pet: walks among its move points, resting at each, and plays an action when one is asked
 */
public final class PetActorGroup
{
	static final int REST = 0;
	static final int WALK_LEFT = 1;
	static final int WALK_RIGHT = 2;
	Graphics graphics;
	boolean visible = true;
	Random random = new Random();
	Image[] images;
	int[] sizes;
	Image actionStrip;
	int frameWidth;
	int frameHeight;
	int[][] frameOrder;
	int[][] frameDelays;
	int[] walkOffset;
	int actionMillis;
	int laneCount;
	int[] laneXs;
	int[] laneYs;
	/**
	 * Lanes count from 1, so entry 0 of laneYs and pair 0 of laneXs and sizes are never read.
	 */
	int lane = 1;
	int petX;
	int petY;
	int targetX;
	int targetY;
	int restFrames;
	int action = REST;
	int frameIndex;
	int frameCounter;
	long actionEnd;

	public PetActorGroup(Graphics g, int width, int height)
	{
		this.graphics = g;
	}

	/**
	 * The pet's strip at each lane, with its frame width and height in pairs
	 */
	public final void loadImages(String[] paths, int[] sizes)
	{
		this.images = new Image[paths.length];
		for (int i = 0; i < paths.length; i++)
		{
			this.images[i] = ImageLoader.load(paths[i]);
		}
		this.sizes = sizes;
	}

	/**
	 * The actions: frames of the strip each shown for its delay in frames; walkOffset holds
	 * the pixels a walking frame moves and the frames the pet rests at a point
	 */
	public final void loadActions(String path, int frameWidth, int frameHeight, int[][] frameOrder,
			int[][] frameDelays, int[] walkOffset, int actionMillis)
	{
		this.actionStrip = ImageLoader.load(path);
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.frameOrder = frameOrder;
		this.frameDelays = frameDelays;
		this.walkOffset = walkOffset;
		this.actionMillis = actionMillis;
		setAction(REST);
		// walkOffset[1] is how many frame changes the pet rests before it first walks.
		this.restFrames = walkOffset[1];
	}

	/**
	 * Lanes 1..count to walk in: lane i spans x from xs[2i] to xs[2i + 1] at y ys[i]
	 */
	public final void setMovePoints(int count, int[] xs, int[] ys)
	{
		this.laneCount = count;
		this.laneXs = xs;
		this.laneYs = ys;
	}

	/**
	 * Where the pet starts
	 */
	public final void setPosition(int x, int y)
	{
		this.petX = this.targetX = x;
		this.petY = this.targetY = y;
	}

	public final void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public final void playAction(int action)
	{
		setAction(action);
		this.actionEnd = System.currentTimeMillis() + this.actionMillis;
	}

	public final void resetAction()
	{
		this.actionEnd = 0;
		this.restFrames = this.walkOffset[1];
		setAction(REST);
	}

	private void setAction(int action)
	{
		this.action = action;
		this.frameIndex = 0;
		// frameCounter counts paint calls down to the next frame change, starting with frame 0's
		// delay.
		this.frameCounter = this.frameDelays[action][0];
	}

	public final void keyPressed(int keyCode)
	{
	}

	private void pickTarget()
	{
		// nextInt may be negative and % keeps its sign; abs gives 0..laneCount-1, so lane is
		// 1..laneCount.
		this.lane = 1 + Math.abs(this.random.nextInt() % this.laneCount);
		int from = this.laneXs[this.lane * 2];
		// The target x is anywhere from the first to the last x of the lane, both included: the
		// pair 10, 30 gives 21 choices.
		this.targetX = from + Math.abs(this.random.nextInt() % (this.laneXs[this.lane * 2 + 1] - from + 1));
		this.targetY = this.laneYs[this.lane];
		// Only x chooses the facing, so an equal x walks right.
		setAction(this.targetX < this.petX ? WALK_LEFT : WALK_RIGHT);
	}

	private int stepTowards(int from, int to)
	{
		int step = this.walkOffset[0];
		// The step is clamped at the target so the pet lands on it exactly: from 10 towards 13 by
		// 5 gives 13.
		return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
	}

	public final void paint()
	{
		if (!this.visible || this.images == null)
		{
			return;
		}
		// actionEnd 0 means no action is playing.
		boolean acting = this.actionEnd != 0;
		// Expiry is checked before drawing, so a finished action shows no further frame.
		if (acting && System.currentTimeMillis() >= this.actionEnd)
		{
			resetAction();
			acting = false;
		}
		if (acting)
		{
			ImageLoader.drawFrame(this.graphics, this.actionStrip, this.frameWidth, this.frameHeight,
					this.frameOrder[this.action][this.frameIndex], this.petX, this.petY);
		} else
		{
			ImageLoader.drawFrame(this.graphics, this.images[this.lane], this.sizes[this.lane * 2],
					this.sizes[this.lane * 2 + 1], this.frameOrder[this.action][this.frameIndex],
					this.petX, this.petY);
		}
		// Resting and walking advance only when a frame changes, so the pet moves walkOffset[0] px
		// per frame change, not per paint.
		if (--this.frameCounter > 0)
		{
			return;
		}
		this.frameIndex = (this.frameIndex + 1) % this.frameOrder[this.action].length;
		this.frameCounter = this.frameDelays[this.action][this.frameIndex];
		// While an action plays the pet neither rests nor walks.
		if (acting)
		{
			return;
		}
		if (this.action == REST)
		{
			if (--this.restFrames <= 0)
			{
				pickTarget();
			}
		} else if (this.petX == this.targetX && this.petY == this.targetY)
		{
			// Reaching the target rests the pet again with a full restFrames.
			resetAction();
		} else
		{
			this.petX = stepTowards(this.petX, this.targetX);
			this.petY = stepTowards(this.petY, this.targetY);
		}
	}

	public final void release()
	{
		this.images = null;
		this.actionStrip = null;
	}
}
