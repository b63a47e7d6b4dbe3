package lordanex;

/**
 * One entity on the pitch: a player, the ball, a goal post or an effect.
 */
final class Player {

	int posX, posY, baseX, baseY, targetX, targetOffsetY, height;
	int lifeTicks, animFrame, chaseChance, trailLength, boxWidth, boxHeight;
	int actionDelay, passTimer, tackling, kickFlag;

	byte velX, velY, velZ, facing, team, kind, moving, rowOffset;
	byte inScrum, accel, maxSpeed, friction, accelY, animFrames, animDelay;
	byte freeX, freeY;

	Player(byte kind) {
		this.kind = kind;
	}
}
