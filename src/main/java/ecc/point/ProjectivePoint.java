/*
 * Doubles, adds, triples and negates prime-curve points held in Jacobian coordinates, where (X, Y,
 * Z) stands for the affine point (X/Z², Y/Z³), with each field value stored as a seven-word array.
 * twice and add do the arithmetic through FieldOps and short-lived word buffers, and doubleAndAdd
 * and triple are built from them. Results are new points, or this, b or infinity in the edge
 * cases, so no method changes an existing point.
 */
package ecc.point;

public class ProjectivePoint extends ec.Point.PrimePoint {
	ProjectivePoint(ec.Curve curve, ec.FieldElement x, ec.FieldElement y) {
		super(curve, x, y);
	}

	ProjectivePoint(ec.Curve curve, ec.FieldElement x, ec.FieldElement y,
			ec.FieldElement[] zs) {
		super(curve, x, y, zs);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ec.Point#twice()
	 */
	@Override
	public ec.Point twice() {
		if (this.isInfinity()) {
			return this;
		}

		ec.Curve curve = this.getCurve();

		PrimeFieldElement Y1 = (PrimeFieldElement) this.y;
		// A point with Y zero is its own negative, so doubling it gives infinity.
		if (Y1.isZero()) {
			return curve.getInfinity();
		}

		PrimeFieldElement X1 = (PrimeFieldElement) this.x;
		PrimeFieldElement Z1 = (PrimeFieldElement) this.zs[0];

		final int[] tt1 = nat.Int224.create();
		final int[] t2 = nat.Int224.create();
		final int[] t3 = nat.Int224.create();
		final int[] t4 = nat.Int224.create();

		// The steps follow Jacobian doubling with no a·Z⁴ term, which holds for curves whose a
		// coefficient is zero: S = 4·X1·Y1², M = 3·X1², X3 = M² − 2S, Y3 = M(S − X3) − 8·Y1⁴, Z3 =
		// 2·Y1·Z1.
		FieldOps.square(Y1.words, tt1); // 1. tt1 = Y1^2
		FieldOps.square(tt1, t2); // 2. t2 = tt1^2
		FieldOps.square(X1.words, t3); // 3. t3 = X1^2
		FieldOps.reduce32(nat.Int224.addBothTo(t3, t3, t3), t3); // 4. t3 = 3*t3
		FieldOps.multiply(tt1, X1.words, tt1); // 5. tt1 = tt1*X1
		// Shifting the seven words up by 2 bits multiplies by 4, and reduce32 folds the returned
		// carry word back in; step 7 shifts by 3 bits for a factor of 8.
		FieldOps.reduce32(nat.IntArrays.shiftUpBits(7, tt1, 2, 0), tt1); // 6. tt1 = 4*tt1
		FieldOps.reduce32(nat.IntArrays.shiftUpBitsTo(7, t2, 3, 0, t4), t4); // 7. t4 = 8*t2

		PrimeFieldElement X3 = new PrimeFieldElement(t2);
		FieldOps.square(t3, X3.words); // 8. X3 = t3^2
		FieldOps.subtract(X3.words, tt1, X3.words); // 9. X3 = X3-tt1
		FieldOps.subtract(X3.words, tt1, X3.words); // 10. X3 = X3-tt1

		PrimeFieldElement Y3 = new PrimeFieldElement(tt1);
		FieldOps.subtract(tt1, X3.words, Y3.words); // 11. Y3 = tt1-X3
		FieldOps.multiply(Y3.words, t3, Y3.words); // 12. Y3 = Y3*t3
		FieldOps.subtract(Y3.words, t4, Y3.words); // 13. Y3 = Y3-t4

		PrimeFieldElement Z3 = new PrimeFieldElement(t3);
		FieldOps.twice(Y1.words, Z3.words); // 14. Z3 = 2*Y1
		if (!Z1.isOne()) {
			FieldOps.multiply(Z3.words, Z1.words, Z3.words); // 15. Z3 = Z3*Z1
		}

		return new ProjectivePoint(curve, X3, Y3,
				new ec.FieldElement[] { Z3 });
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ec.Point#doubleAndAdd(ec.Point)
	 */
	@Override
	public ec.Point doubleAndAdd(ec.Point b) {
		// Only the same object counts here. An equal but distinct point goes to twice().add(b),
		// and add then detects the equality through H and R.
		if (this == b) {
			return this.triple();
		}
		if (this.isInfinity()) {
			return b;
		}
		if (b.isInfinity()) {
			return this.twice();
		}

		// With Y zero, twice is infinity, so 2·this + b is just b.
		if (this.y.isZero()) {
			return b;
		}

		return this.twice().add(b);
	}

	public ec.Point triple() {
		// Infinity and points with Y zero satisfy 3P = P, because 2P is infinity.
		if (this.isInfinity() || this.y.isZero()) {
			return this;
		}

		return this.twice().add(this);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ec.Point#add(ec.Point)
	 */
	@Override
	public ec.Point add(ec.Point b) {
		if (this.isInfinity()) {
			return b;
		}
		if (b.isInfinity()) {
			return this;
		}
		if (this == b) {
			return this.twice();
		}

		ec.Curve curve = this.getCurve();

		PrimeFieldElement X1 = (PrimeFieldElement) this.x;
		PrimeFieldElement Y1 = (PrimeFieldElement) this.y;
		PrimeFieldElement X2 = (PrimeFieldElement) b.getRawXCoord();
		PrimeFieldElement Y2 = (PrimeFieldElement) b.getRawYCoord();

		PrimeFieldElement Z1 = (PrimeFieldElement) this.zs[0];
		PrimeFieldElement Z2 = (PrimeFieldElement) b.getZCoord(0);

		final int[] t1 = nat.Int224.createExt();
		final int[] t2 = nat.Int224.create();
		final int[] t3 = nat.Int224.create();
		final int[] t4 = nat.Int224.create();

		final boolean Z1IsOne = Z1.isOne();
		int[] U1 = null, S1 = null;
		{
			// Cross-scaling brings b to this point's Z (U1 = X2·Z1², S1 = Y2·Z1³) and this point
			// to b's Z (U2 = X1·Z2², S2 = Y1·Z2³), so both pairs share one denominator and no
			// inversion is needed.
			if (Z1IsOne) {
				U1 = X2.words;
				S1 = Y2.words;
			} else {
				FieldOps.square(Z1.words, t3);

				FieldOps.multiply(t3, X2.words, t2);

				FieldOps.multiply(t3, Z1.words, t3);
				FieldOps.multiply(t3, Y2.words, t3);

				U1 = t2;
				S1 = t3;
			}
		}

		final boolean Z2IsOne = Z2.isOne();
		int[] U2 = null, S2 = null;
		{
			if (Z2IsOne) {
				U2 = X1.words;
				S2 = Y1.words;
			} else {
				FieldOps.square(Z2.words, t4);

				FieldOps.multiply(t4, X1.words, t1);

				FieldOps.multiply(t4, Z2.words, t4);
				FieldOps.multiply(t4, Y1.words, t4);

				U2 = t1;
				S2 = t4;
			}
		}

		int[] H = nat.Int224.create();
		FieldOps.subtract(U2, U1, H);

		// R reuses t2, which may hold U1; this works because H has already read U1.
		int[] R = t2;
		FieldOps.subtract(S2, S1, R);

		// Equal U and equal S mean the two points are the same, so doubling is used. Equal U with
		// a different S means b is the negative of this, which gives infinity.
		if (nat.Int224.isZero(H)) {
			if (nat.Int224.isZero(R)) {
				return this.twice();
			}

			return curve.getInfinity();
		}

		FieldOps.square(H, t3); // 6. t3 = H^2
		int[] G = nat.Int224.create();

		int[] V = t3;
		// Step 7 has to read t3 before step 8 overwrites it as V.
		FieldOps.multiply(t3, H, G); // 7. G = t3*H
		FieldOps.multiply(t3, U2, V); // 8. V = t3*U2

		FieldOps.negate(G, G); // 9. G = -G
		// This overwrites t1, which may hold U2, only after step 8 has used U2. The double-width
		// product stays unreduced until step 14.
		nat.Int224.mul(S2, G, t1); // 10. t1 = S2*G
		// G becomes 2V − H³, so step 12 gives X3 = R² + H³ − 2·U2·H², the usual sum formula
		// written around U2. Step 13 then adds R·(V − X3) to −S2·H³ to form Y3.
		FieldOps.reduce32(nat.Int224.addBothTo(V, V, G), G);

		PrimeFieldElement X3 = new PrimeFieldElement(t4);
		FieldOps.square(R, X3.words); // 11. X3 = R^2
		FieldOps.subtract(X3.words, G, X3.words); // 12. X3 = X3-G

		PrimeFieldElement Y3 = new PrimeFieldElement(G);
		FieldOps.subtract(V, X3.words, Y3.words);
		FieldOps.multiplyAddToExt(Y3.words, R, t1); // 13. t1 = t1+Y3*R
		FieldOps.reduce(t1, Y3.words); // 14. Y3 = reduced t1

		// Z3 = H·Z1·Z2, with a factor skipped when it is one.
		PrimeFieldElement Z3 = new PrimeFieldElement(H);
		if (!Z1IsOne) {
			FieldOps.multiply(Z3.words, Z1.words, Z3.words);
		}
		if (!Z2IsOne) {
			FieldOps.multiply(Z3.words, Z2.words, Z3.words);
		}

		return new ProjectivePoint(curve, X3, Y3,
				new ec.FieldElement[] { Z3 });
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see ec.Point#negate()
	 */
	@Override
	public ec.Point negate() {
		if (this.isInfinity()) {
			return this;
		}
		// Jacobian negation flips only Y, so x and the z array are passed on as they are.
		return new ProjectivePoint(this.curve, this.x,
				this.y.negate(), this.zs);
	}
}
