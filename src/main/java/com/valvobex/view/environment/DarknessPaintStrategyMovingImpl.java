/*
 * Paints darkness over a range of map tiles while each tile's environment can move in its own
 * direction. For each tile it places a scratch rectangle at the tile's animated position, trims it
 * beside neighbours moving the opposite way when the tile itself does not move, paints it in the
 * shade for its darkness value, and then reuses the same rectangle to paint the strip the movement
 * leaves open. Tiles whose layer-0 face entry is 0 get no shade of their own, only that strip in
 * the shade of the neighbour one step against their direction. destRect, destRect2, directionPoint
 * and the flag array are overwritten for every tile, so calls on one instance must not overlap.
 */
package com.valvobex.view.environment;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.valvobex.faces.AnimationTime;
import com.valvobex.state.Direction;
import com.valvobex.state.MapState;
import com.valvobex.utils.ColorUtils;
import com.valvobex.utils.Point;
import com.valvobex.utils.Rect;
import com.valvobex.view.MapViewPainter;

public class DarknessPaintStrategyMovingImpl implements DarknessPaintStrategy {

	private final static Color RED_DEBUG_COLOR = ColorUtils.parseColor("ff0000", .8f);
	private final MapViewPainter mapViewPainter;
	/**
	 * Scratch rectangle for the current tile: positioned, trimmed and painted, then rewritten in
	 * place by the edge helpers into the gap strip.
	 */
	private final Rect destRect;
	/**
	 * Second scratch rectangle, used only for the extra band of a diagonal corner fill.
	 */
	private final Rect destRect2;
	private final Point directionPoint;
	/**
	 * Indexed by direction 1 to 8; slots 0 and 9 are never written. Refilled for each non-moving
	 * tile before being read.
	 */
	private boolean[] adjacentMovementNotIdentical = new boolean[10];
	
	public DarknessPaintStrategyMovingImpl(MapViewPainter mapViewPainter) {
		this.mapViewPainter = mapViewPainter;
		destRect = new Rect();
		destRect2 = new Rect();
		directionPoint = new Point(0,0);
	}

	@Override
	public void drawMapEnvironment(MapState mapState, AnimationTime animationTime, ShapeRenderer shapeRenderer,
			int indexMinX, int indexMaxX, int indexMinY, int indexMaxY) {
		float iconSizeScaledToFit = 32f;
		// Computed once per call so every tile is offset by the same animation progress.
		float moveDistance = mapState.getMoveDistance(iconSizeScaledToFit, animationTime);
		for (int y = indexMinY; y<=indexMaxY; y++) {
			for (int x = indexMinX; x<=indexMaxX; x++) {
				if (mapState.getFaceArray()[0][x][y] != 0) {
					byte environmentValue = mapState.getEnvironment()[x][y];
					if (environmentValue < 1 || environmentValue > 12) continue;
					byte environmentMovementDirection = mapState.getEnvironmentMovementDirection()[x][y];
					
					// Uses this tile's own movement direction, so neighbours moving differently
					// end up at different offsets.
					mapViewPainter.setDestRectToMapIconCoordinate(iconSizeScaledToFit, y, x, environmentMovementDirection, moveDistance, destRect);
					
					// Trimming must happen before the paint, and the gap fill below must come
					// after it, because the gap is derived from the edges of the rectangle just
					// painted.
					boolean markReducedDarknessGreen = reduceDoubleDarknessMovingAway(mapState, iconSizeScaledToFit, moveDistance, y, x, environmentMovementDirection);
					if (markReducedDarknessGreen) {
						shapeRenderer.setColor(DARKNESS_COLOR[environmentValue-1]);
					} else {
						shapeRenderer.setColor(Color.GREEN);
					}
					shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
					
					drawFillWhiteGapMovingTowards(mapState, shapeRenderer, iconSizeScaledToFit, y, x,
							environmentMovementDirection, moveDistance, DARKNESS_COLOR[environmentValue-1]);
				} else {
					// going to dark
					byte environmentMovementDirection = mapState.getEnvironmentMovementDirection()[x][y];
					mapViewPainter.setDestRectToMapIconCoordinate(iconSizeScaledToFit, y, x, environmentMovementDirection, moveDistance, destRect);
					
					// The neighbour one step against this tile's movement direction; outside the
					// MAPVIEW_SIZE grid there is no shade to borrow.
					byte oppositeDirection = Direction.getOppositeDirection(environmentMovementDirection);
					Direction.directionToXY(oppositeDirection, 1, directionPoint);
					final int movementSourceX = x + directionPoint.x;
					final int movementSourceY = y + directionPoint.y;
					if (movementSourceX < 0 || movementSourceY < 0 || movementSourceX >= MapState.MAPVIEW_SIZE || movementSourceY >= MapState.MAPVIEW_SIZE) continue;
					 
					byte oppositeEnvironment = mapState.getEnvironment()[movementSourceX][movementSourceY];
					if (oppositeEnvironment > 0 && oppositeEnvironment <= 12) {
						drawFillWhiteGapMovingTowards(mapState, shapeRenderer, iconSizeScaledToFit, y, x,
								environmentMovementDirection, moveDistance, DARKNESS_COLOR[oppositeEnvironment-1]);
					}
				}
			}
		}
	}

	/**
	 * Shrinks destRect for a tile that does not move (direction 0 or 9) on sides where a dark
	 * neighbour moves opposite to the direction in which it lies from this tile, so the two shades
	 * do not overlap. Each trimmed edge moves by round(32 - moveDistance): moveDistance 20 trims
	 * 12 px, moveDistance 32 trims nothing.
	 */
	private boolean reduceDoubleDarknessMovingAway(MapState mapState, float iconSizeScaledToFit, float moveDistance, int y,
			int x, byte directionToCheck) {
		if (directionToCheck == 0 || directionToCheck == 9) {
			for (byte directionAdjacent = 1; directionAdjacent < 9; directionAdjacent++) {
				Direction.directionToXY(directionAdjacent, 1, directionPoint);
				final int movementSourceX = x + directionPoint.x;
				final int movementSourceY = y + directionPoint.y;
				// True when that neighbour is in view, has a nonzero layer-0 face and darkness,
				// moves, and its direction is the opposite of directionAdjacent.
				adjacentMovementNotIdentical[directionAdjacent] = isEnvironmentMovingOppositeTo(mapState, directionAdjacent, movementSourceX, movementSourceY);
			}
			// Each opposite pair (1/5, 3/7, 2/6, 4/8) is checked both ways; when both sides are
			// flagged neither edge is trimmed.
			if (adjacentMovementNotIdentical[5] && !adjacentMovementNotIdentical[1]) {
				destRect.bottom -= Math.round((iconSizeScaledToFit - moveDistance)); // move our bottom away from a moving-away darkness on the south
			}
			if (adjacentMovementNotIdentical[1] && !adjacentMovementNotIdentical[5]) {
				destRect.top += Math.round((iconSizeScaledToFit - moveDistance)); // move our top away from a moving-away darkness on the north
			}
			if (adjacentMovementNotIdentical[3] && !adjacentMovementNotIdentical[7]) {
				destRect.right -= Math.round((iconSizeScaledToFit - moveDistance));
			}
			if (adjacentMovementNotIdentical[7] && !adjacentMovementNotIdentical[3]) {
				destRect.left += Math.round((iconSizeScaledToFit - moveDistance));
			}
			// For a diagonal neighbour, each of the two nearer edges is trimmed only when the
			// orthogonal tile on that side is in view, has a nonzero layer-0 face and a direction
			// other than 0.
			if (adjacentMovementNotIdentical[6] && !adjacentMovementNotIdentical[2]) {
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x, y+1)) {
					destRect.bottom -= Math.round((iconSizeScaledToFit - moveDistance));
				}
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x-1, y)) {
					destRect.left += Math.round((iconSizeScaledToFit - moveDistance));
				}
			}
			if (adjacentMovementNotIdentical[2] && !adjacentMovementNotIdentical[6]) {
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x, y-1)) {
					destRect.top += Math.round((iconSizeScaledToFit - moveDistance));
				}
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x+1, y)) {
					destRect.right -= Math.round((iconSizeScaledToFit - moveDistance));
				}
			}
			if (adjacentMovementNotIdentical[8] && !adjacentMovementNotIdentical[4]) {
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x, y-1)) {
					destRect.top += Math.round((iconSizeScaledToFit - moveDistance));
				}
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x-1, y)) {
					destRect.left += Math.round((iconSizeScaledToFit - moveDistance));
				}
			}
			if (adjacentMovementNotIdentical[4] && !adjacentMovementNotIdentical[8]) {
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x, y+1)) {
					destRect.bottom -= Math.round((iconSizeScaledToFit - moveDistance));
				}
				if (isEnvironmentNotMovingIdentically(mapState, (byte) 0, x+1, y)) {
					destRect.right -= Math.round((iconSizeScaledToFit - moveDistance));
				}
			}
		}
		return true;
	}

	/** Paints the strip left uncovered behind a darkness tile that moves in the given direction. */
	private void drawFillWhiteGapMovingTowards(MapState mapState, ShapeRenderer shapeRenderer, float iconSizeScaledToFit, int y, int x,
			byte directionToCheck, float moveDistance, Color colorDarkness) {
		// The tile checked for the gap is this one minus the direction offset, i.e. one step
		// against the movement.
		Direction.directionToXY(directionToCheck, 1, directionPoint);
		final int movementTargetX = x - directionPoint.x;
		final int movementTargetY = y - directionPoint.y;
		boolean markRed = false;
		// No gap is painted when that tile is out of view, has layer-0 face 0 or moves the same
		// way, so adjacent tiles moving together get no gap between them. For N, E, S and W one
		// edge helper turns destRect into the strip between the moved edge and a grid line.
		if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, movementTargetX, movementTargetY)) {
			// normal cases
			if (1 == directionToCheck) {
				// N
				northAlgo(iconSizeScaledToFit, y);
			} else if (3 == directionToCheck) {
				eastAlgo(iconSizeScaledToFit, x);
			} else if (5 == directionToCheck) {
				southAlgo(iconSizeScaledToFit, y);
			} else if (7 == directionToCheck) {
				westAlgo(iconSizeScaledToFit, x);
			} else {
				// multiple cases
				if (2 == directionToCheck) {
					// NE
					if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, x, movementTargetY)) {
						// NE checks the vertical neighbour first, then the horizontal one; SW, NW
						// and SE check the horizontal one first. The chosen strip is then shifted
						// one tile (32 px) by the offset below.
						northAlgo(iconSizeScaledToFit, y);
						// shift left
						destRect.offset(-Math.round(iconSizeScaledToFit), 0);
					} else if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, movementTargetX, y)) {
						eastAlgo(iconSizeScaledToFit, x);
						// shift down
						destRect.offset(0, Math.round(iconSizeScaledToFit));
					} else {
						// draw shadow in corner, accounting for moving away shadow
						shapeRenderer.setColor(colorDarkness);
						// Both neighbours move the same way: the colour is set here because
						// destRect2 is drawn at once. Applying both helpers gives the corner cell,
						// since each rewrites only one axis.
						northAlgo(iconSizeScaledToFit, y);
						eastAlgo(iconSizeScaledToFit, x);
						destRect2.set(destRect);
						// destRect2 becomes the band of width round(moveDistance) just left of the
						// corner, e.g. 12 px for moveDistance 12.4; destRect is then stretched
						// down by the same amount, giving an L-shaped fill.
						destRect2.left -= Math.round(moveDistance);
						destRect2.right = destRect.left;
						shapeRenderer.rect(destRect2.left, destRect2.top, destRect2.getWidth(), destRect2.getHeight());
						destRect.bottom += Math.round(moveDistance);
					}
				} else if (6 == directionToCheck) {
					// SW
					if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, movementTargetX, y)) {
						westAlgo(iconSizeScaledToFit, x);
						// also, shift up
						destRect.offset(0, -Math.round(iconSizeScaledToFit));
					} else if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, x, movementTargetY)) {
						southAlgo(iconSizeScaledToFit, y);
						// also, shift right
						destRect.offset(Math.round(iconSizeScaledToFit), 0);
					} else {
						// draw shadow in corner, accounting for moving away shadow
						shapeRenderer.setColor(colorDarkness);
						westAlgo(iconSizeScaledToFit, x);
						southAlgo(iconSizeScaledToFit, y);
						destRect2.set(destRect);
						destRect2.right += Math.round(moveDistance);
						destRect2.left = destRect.right;
						shapeRenderer.rect(destRect2.left, destRect2.top, destRect2.getWidth(), destRect2.getHeight());
						destRect.top -= Math.round(moveDistance);
					}					
				} else if (8 == directionToCheck) {
					// NW
					if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, movementTargetX, y)) {
						westAlgo(iconSizeScaledToFit, x);
						// shift down
						destRect.offset(0, Math.round(iconSizeScaledToFit));
					} else if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, x, movementTargetY)) {
						northAlgo(iconSizeScaledToFit, y);
						// shift right
						destRect.offset(Math.round(iconSizeScaledToFit), 0);
					} else {
						// draw shadow in corner, accounting for moving away shadow
						shapeRenderer.setColor(colorDarkness);
						westAlgo(iconSizeScaledToFit, x);
						northAlgo(iconSizeScaledToFit, y);
						destRect2.set(destRect);
						destRect2.bottom += Math.round(moveDistance);
						destRect2.top = destRect.bottom;
						shapeRenderer.rect(destRect2.left, destRect2.top, destRect2.getWidth(), destRect2.getHeight());
						destRect.right += Math.round(moveDistance);
					}
				} else if (4 == directionToCheck) {
					// SE
					if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, movementTargetX, y)) {
						eastAlgo(iconSizeScaledToFit, x);
						// also, shift up 
						destRect.offset(0, -Math.round(iconSizeScaledToFit));
					} else if (isEnvironmentNotMovingIdentically(mapState, directionToCheck, x, movementTargetY)) {
						southAlgo(iconSizeScaledToFit, y);							
						// also, shift left
						destRect.offset(-Math.round(iconSizeScaledToFit), 0);
					} else {
						// draw shadow in corner, accounting for moving away shadow
						shapeRenderer.setColor(colorDarkness);
						eastAlgo(iconSizeScaledToFit, x);
						southAlgo(iconSizeScaledToFit, y);
						destRect2.set(destRect);
						destRect2.top -= Math.round(moveDistance);
						destRect2.bottom = destRect.top;
						shapeRenderer.rect(destRect2.left, destRect2.top, destRect2.getWidth(), destRect2.getHeight());
						destRect.left -= Math.round(moveDistance);
					}
				}
			}
			// Strips of zero or negative size, e.g. when the moved edge already lies on the grid
			// line, are skipped.
			if (destRect.getWidth() > 0 && destRect.getHeight() > 0) {
				if (markRed) {
					shapeRenderer.setColor(RED_DEBUG_COLOR);
				} else {
					shapeRenderer.setColor(colorDarkness);
				}
				shapeRenderer.rect(destRect.left, destRect.top, destRect.getWidth(), destRect.getHeight());
			}
		}
	}

	/**
	 * Each edge helper rewrites one axis of destRect in place: the edge facing the gap becomes the
	 * new near edge, and the far edge snaps to a tile grid line offset by the painter's bounding
	 * rect. West: left takes the old right, right becomes x*32 plus the bounding left.
	 */
	private void westAlgo(float iconSizeScaledToFit, float x) {
		destRect.left = destRect.right;
		destRect.right = Math.round(
				x * iconSizeScaledToFit + mapViewPainter.getBoundingRectRelativeCoords().left);
	}

	/**
	 * South: bottom takes the old top and top snaps to row y-1.
	 */
	private void southAlgo(float iconSizeScaledToFit, int y) {
		destRect.bottom = destRect.top; 
		destRect.top = Math.round(
				(y-1) * iconSizeScaledToFit + mapViewPainter.getBoundingRectRelativeCoords().top);
	}

	/**
	 * East: right takes the old left and left snaps to column x-1.
	 */
	private void eastAlgo(float iconSizeScaledToFit, int x) {
		destRect.right = destRect.left; 
		destRect.left = Math.round(
				(x-1) * iconSizeScaledToFit + mapViewPainter.getBoundingRectRelativeCoords().left);
	}

	/**
	 * North: top takes the old bottom and bottom snaps to row y; with bounding top 0, y=3 and old
	 * bottom 80, the strip spans 80 to 96.
	 */
	private void northAlgo(float iconSizeScaledToFit, float y) {
		destRect.top = destRect.bottom;
		destRect.bottom = Math.round(
				y * iconSizeScaledToFit + mapViewPainter.getBoundingRectRelativeCoords().top);
	}

	/** false means that the object is part of a set of equally moving tiles and no fog shall be drawn. Being part of a set of different-moving items means true. */
	private boolean isEnvironmentNotMovingIdentically(MapState mapState, byte directionToCheck, int movementTargetX, int movementTargetY) {
		// Coordinates outside the MAPVIEW_SIZE grid give false, so no gap is painted toward a tile
		// beyond the view.
		return movementTargetX >= 0 && movementTargetY >= 0 && movementTargetX < MapState.MAPVIEW_SIZE && movementTargetY < MapState.MAPVIEW_SIZE
				&& mapState.getEnvironmentMovementDirection()[movementTargetX][movementTargetY] != directionToCheck
				&& mapState.getFaceArray()[0][movementTargetX][movementTargetY] != 0; 
	}

	private boolean isEnvironmentMovingOppositeTo(MapState mapState, byte directionToOppose, int movementTargetX, int movementTargetY) {
		// Only in-view tiles with a nonzero layer-0 face and darkness above 0 can count; a target
		// that does not move (0 or 9) never does.
		if ( movementTargetX >= 0 && movementTargetY >= 0 && movementTargetX < MapState.MAPVIEW_SIZE && movementTargetY < MapState.MAPVIEW_SIZE
				&& mapState.getFaceArray()[0][movementTargetX][movementTargetY] != 0
				&& mapState.getEnvironment()[movementTargetX][movementTargetY] > 0) {
			byte directionTarget = mapState.getEnvironmentMovementDirection()[movementTargetX][movementTargetY];  
			return directionTarget != 0 && directionTarget != 9
					&& Direction.getOppositeDirection(directionTarget) == directionToOppose;
		}
		return false;
	}
}
