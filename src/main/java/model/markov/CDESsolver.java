package model.markov;

import presenter.ProgressMonitor;

/**
 * Solves sets of linear ordinary differential equations of the form y' = A * y.
 *
 * @see CMarkovModel
 */
final class CDESsolver {
    double absoluteTolerance = 1.0e-12;
    double relativeTolerance = 1.0e-3;
    double minNorm;
    private double integratedLength;
    // Keep track of some useful quantities.
    private int evaluations   = 0;
    private int steps         = 0;
    private int rejectedSteps = 0;
    // For efficiency in memory allocation.
    private final double[]   state;
    private final double[]   matrixProduct;
    private final double[]   midState;
    private final double[]   midProduct;
    private final double[]   tempState;
    private final double[]   tempProduct;
    private final double[]   stage1;
    private final double[]   stage2;
    private final double[]   stage3;
    private final int[]      pivots;
    private double[][]       jacobian;
    private final double[][] iterationMatrix;
    // Matrices for LU decomposition.
    private final double[][] luFactors;
    private final double[][] lowerFactors;
    // The current step size.
    double	stepSize = 0.0;
    /**
     * If set, every call of integrate first tries one step over the whole requested length. The
     * error control still shortens it where the tolerances need it.
     */
    boolean fixedStepSize = false;
    // Information about the evolution of this.state and jacobian matrices.
    private boolean stateChanged      = true;
    private boolean jacobianChanged   = true;
    /**
     * Must be set whenever stepSize changes, because iterationMatrix depends on stepSize.
     */
    boolean matrixStale        = true;
    private double  stateNorm         = 0.0;
    /**
     * Every internal array has this length. All vectors passed to the solver need at least this
     * many entries.
     */
    private final int dimension;

    /**
     * Constructs an empty ODE Solver.
     */
    CDESsolver(int n) {
        dimension = n;
        // With the default tolerances this is 1.0e-12 / 1.0e-3 = 1.0e-9. It is computed only here,
        // so later changes to either tolerance field leave minNorm as it was.
        minNorm = absoluteTolerance / relativeTolerance;
        state = new double[n];
        matrixProduct = new double[n];
        midState = new double[n];
        midProduct = new double[n];
        tempState = new double[n];
        tempProduct = new double[n];
        stage1 = new double[n];
        stage2 = new double[n];
        stage3 = new double[n];
        pivots = new int[n];
        this.iterationMatrix = new double[n][n];
        luFactors = new double[n][n];
        lowerFactors = new double[n][n];
    }

    /**
     * Sets the state (i.e., y in y' = A * y) to be integrated using this solver.
     */
    public final void setState(double[] c) {
        // Copies exactly dimension entries, so a shorter array throws. Later changes to c do not
        // affect the solver.
        System.arraycopy(c, 0, state, 0, dimension);
        stateChanged = true;
    }

    /**
     * Sets the Jacobian that will be used for evolving the solution and
     * informs the solver of a change to the Jacobian.
     */
    public final void setJacobian(double[][] m) {
        // Only the reference is kept. Edits to m are seen by later multiplies, but the iteration
        // matrix is rebuilt only when a flag is set, so call this again after changing m.
        jacobian = m;
        jacobianChanged = true;
    }

    /**
     * Evolves the state using a step size controlled Rosenbrock-type
     * integration scheme for stiff Ordinary Differential Equations.
     *
     * @param  requestedLength  the length of time to evolve the state (i.e.,
     *                          integrate the state of the current system).
     * @param  finalState       on return, this contains the evolved the state.
     * @return                  status code, OK on successful return.
     */
    public final CMarkovModel.EvaluationCodes integrate(double requestedLength,
                                                        double[] finalState) {
        // Method coefficients, computed once.
        final double algParam = 1.0 / (2.0 + Math.sqrt(2.0));
        // With gamma = 1 / (2 + sqrt 2) ≈ 0.2929, this gives algParam2 ≈ -1.586 and algParam3 ≈
        // 2.172.
        final double algParam2 = (-4.0 - Math.sqrt(2.0)) * algParam;
        final double algParam3 = (6.0 + Math.sqrt(2.0)) * algParam;
        // Needed for Jacobian matrix processing.
        double stabilityLimit;
        // Needed for error checking.
        double relativeError;
        double normalizedError;
        // Needed for final state data.
        double midNorm;
        // Zero, negative and lengths under the 1.0e-10 step floor are refused before any state is
        // touched.
        if (requestedLength < 1.0e-10) {
            return CMarkovModel.EvaluationCodes.TIMENEG;
        }
        // Do the integration.
        integratedLength = 0.0;
        double lengthLeft = requestedLength ;
        if (stateChanged) {
            stateNorm = euclideanNorm(state);
        }
        CMarkovModel.EvaluationCodes errorCode;
        // Recompute Jacobian * state if the state or the Jacobian changed,
        // and leave immediately if that fails.
        if (stateChanged ||  jacobianChanged) {
            // matrixProduct holds J*y, the right side for the first stage. Between steps it is
            // kept current at the copy from midProduct.
            if ((errorCode = multiply(jacobian, state, matrixProduct))
                    != CMarkovModel.EvaluationCodes.OK) {
                return errorCode;
            }
        }
        if (fixedStepSize && stepSize != requestedLength) {
            stepSize = requestedLength;
            matrixStale = true;
        }
        // stepSize survives between calls, and a positive value is reused as the first step. Zero
        // or negative forces a new estimate from the stability limit.
        if (stepSize <= 0.0) {
            // Compute the numerical stability limit.
            double normalizationFactor;
            if (stateNorm < minNorm) {
                normalizationFactor = minNorm;
            } else {
                normalizationFactor = stateNorm;
            }
            // This is the norm of J*(J*y), that is of y''. For example, with ||y''|| / ||y|| = 2
            // the limit is 1.25 * sqrt(1) / 0.1 = 12.5 when relativeTolerance is 1.0e-3, giving a
            // first step of 0.08.
            stabilityLimit = sqrDerivateEuclNorm(jacobian, matrixProduct);
            stabilityLimit /= normalizationFactor;
            stabilityLimit *= 0.5;
            stabilityLimit = Math.sqrt(stabilityLimit);
            stabilityLimit *= 1.25;
            stabilityLimit /= Math.pow(relativeTolerance, 1.0 / 3.0);
            // Set the stepSize within limits according to the stability limit.
            stepSize = lengthLeft;
            // With a zero Jacobian the limit is 0, and with NaN from a dimension mismatch the
            // comparison is false. In both cases the first step is the whole remaining length.
            if (stepSize * stabilityLimit > 1.0) {
                stepSize = 1.0 / stabilityLimit;
            }
            matrixStale = true;
        }
        if (stepSize > requestedLength) {
            stepSize = requestedLength;
            matrixStale = true;
        }
        boolean lastStep = false;
        // Here is the integration loop.
        while (true) {
            steps++;
            if (stepSize > lengthLeft) {
                stepSize = lengthLeft;
                matrixStale = true;
            } else if (stepSize < 1.0e-10) {
                stepSize = 1.0e-10;
                matrixStale = true;
            }
            // If this step ends the integration set flag.
            if (integratedLength + stepSize == requestedLength) {
                lastStep = true;
            } else if (integratedLength + stepSize > requestedLength) {
                stepSize = requestedLength - integratedLength;
                lastStep = true;
                matrixStale = true;
            }
            boolean finishedTry;
            do {
                finishedTry = true;
                // This is where we compute end-step values.
                // Compute a decomposed matrix for computing the *stages* (see equations).
                if (matrixStale || jacobianChanged) {
                    for (int i = 0; i < dimension; i++) {
                        for (int j = 0; j < dimension; j++) {
                            // Builds I - h*gamma*J. All three stage solves reuse its single LU
                            // decomposition, so any change to stepSize or to the Jacobian must set
                            // matrixStale or jacobianChanged before this point.
                            iterationMatrix[i][j] = -stepSize
                                    * algParam
                                    * jacobian[i][j];
                        }
                    }
                    for (int k = 0; k < dimension; k++) {
                        iterationMatrix[k][k] += 1.0;
                    }
                    if ((errorCode = luDecompose(iterationMatrix,
                                                 lowerFactors,
                                                 luFactors,
                                                 pivots))
                            != CMarkovModel.EvaluationCodes.OK) {
                        return errorCode;
                    }
                    matrixStale = false;
                    jacobianChanged = false;
                }
                // Compute the first stage update vector.
                if ((errorCode = luSolve(lowerFactors,
                                         luFactors,
                                         matrixProduct,
                                         pivots,
                                         stage1))
                        != CMarkovModel.EvaluationCodes.OK) {
                    return errorCode;
                }
                // Compute the second stage update vector.
                for (int i = 0; i < dimension; i++) {
                    tempState[i] = state[i]
                            + stepSize
                            * (0.5 - algParam)
                            * stage1[i];
                }
                evaluations++;
                if ((errorCode = multiply(jacobian, tempState, tempProduct))
                        != CMarkovModel.EvaluationCodes.OK) {
                    return errorCode;
                }
                if ((errorCode = luSolve(lowerFactors,
                                         luFactors,
                                         tempProduct,
                                         pivots,
                                         stage2))
                        != CMarkovModel.EvaluationCodes.OK) {
                    return errorCode;
                }
                // Compute the third stage update vector.
                for (int i = 0; i < dimension; i++) {
                    // midState = y + h*k2 is the solution that is accepted and carried forward.
                    // The higher-order value below serves only to estimate the error.
                    midState[i] = state[i] + stepSize * stage2[i];
                }
                evaluations++;
                if ((errorCode = multiply(jacobian, midState, midProduct)) != CMarkovModel.EvaluationCodes.OK) {
                    return errorCode;
                }
                // Compute the fourth stage update vector.
                for (int i = 0; i < dimension; i++) {
                    tempState[i] = state[i]
                            + stepSize
                            * (1.0 - algParam3)
                            * stage2[i]
                            - algParam2
                            * stepSize
                            * stage1[i];
                }
                evaluations++;
                if ((errorCode = multiply(jacobian, tempState, tempProduct))
                        != CMarkovModel.EvaluationCodes.OK) {
                    return errorCode;
                }
                if ((errorCode = luSolve(lowerFactors,
                                         luFactors,
                                         tempProduct,
                                         pivots,
                                         stage3))
                        != CMarkovModel.EvaluationCodes.OK) {
                    return errorCode;
                }
                // Compute the higher-order state -- saved as the error-checking array.
                for (int i = 0; i < dimension; i++) {
                    // The Simpson-like weights 1, 4, 1 over 6 sum to one. Subtracting midState
                    // below leaves the local error estimate.
                    tempState[i] = state[i]
                            + stepSize
                            / 6.0
                            * (stage1[i] + 4.0 * stage2[i] + stage3[i]);
                }
                //
                // Error checking starts here...
                //
                midNorm = euclideanNorm(midState);
                for (int i = 0; i < dimension; i++) {
                    tempState[i] -= midState[i];
                }
                // Get the error estimates and check if a smaller step size is needed.
                relativeError = 0.0;
                for (int i = 0; i < dimension; i++) {
                    // absoluteError enters the maximum directly, so a step is accepted only when
                    // every component differs by at most absoluteTolerance. The relative measure
                    // can only make rejection more likely.
                    double absoluteError = Math.abs(tempState[i]) / absoluteTolerance;
                    normalizedError = 0.0;
                    if (absoluteError > 1.0) {
                        normalizedError = Math.abs(tempState[i]) / (Math.abs(midState[i])
                                + absoluteTolerance);
                        normalizedError /= relativeTolerance;
                    }
                    if (absoluteError > relativeError) {
                        relativeError = absoluteError;
                    }
                    if (normalizedError > relativeError) {
                        relativeError = normalizedError;
                    }
                }
                if (relativeError > 1.0) {
                    rejectedSteps++;
                    // The step is already at the 1.0e-10 floor and cannot shrink further.
                    if (stepSize <= 1.0e-10) {
                        return CMarkovModel.EvaluationCodes.MIN_STEPSIZE_MET;
                    }
                    // The shortened step no longer reaches the end. The outer loop must decide
                    // again whether the next step is the final one.
                    lastStep = false;
                    finishedTry = false;
                    final double prevStepLength = stepSize;
                    // The step shrinks by 0.8 * err^(-1/3) with a floor of 0.1 * h. For example,
                    // err = 8 gives 0.4 * h, while err = 1000 would give 0.08 * h and is raised to
                    // 0.1 * h.
                    stepSize *= 0.8 * Math.pow(relativeError, -1.0 / 3.0);
                    matrixStale = true;
                    if (stepSize < prevStepLength * 0.1) {
                        stepSize = 0.1 * prevStepLength;
                    }
                    if (stepSize < 1.0e-10) {
                        stepSize = 1.0e-10;
                    }
                }
            } while (!finishedTry);
            integratedLength += stepSize;
            // The solver keeps the advanced state. A following call to integrate continues from
            // here unless setState is called.
            System.arraycopy(midState, 0, state, 0, dimension);
            // midProduct already holds J times the new state, so the next step's first stage needs
            // no extra multiply.
            System.arraycopy(midProduct, 0, matrixProduct, 0, dimension);
            stateNorm = midNorm;
            if (!lastStep) {
                if (finishedTry) {
                    // normalizedError is reused here as err^(1/3). For example, 0.4 gives h / 0.5
                    // = 2h and 0.25 gives h / 0.3125 = 3.2h. At 0.2 or below h is doubled, and at
                    // 0.5 or above h is kept.
                    normalizedError = Math.pow(relativeError, 1.0 / 3.0);
                    if (normalizedError < 0.5) {
                        if (normalizedError > 0.2) {
                            stepSize /= normalizedError * 1.25;
                        } else {
                            stepSize *= 2.0;
                        }
                        matrixStale = true;
                    }
                }
            }
            if (lastStep) {
                break;
            }
        }
        // The caller receives the last accepted lower-order solution.
        System.arraycopy(midState, 0, finalState, 0, dimension);
        if (lastStep) {
            return CMarkovModel.EvaluationCodes.OK;
        } else {
            return CMarkovModel.EvaluationCodes.INTEGRATIONNOTCOMPLETED;
        }
    }

    /**
     * Euclidean norm of the product a * v, or NaN if the dimensions disagree.
     */
    private static double sqrDerivateEuclNorm(double[][] a, double[] v) {
        int n = v.length;
        double sum = 0.0;
        // This compares only element counts, not shape. On a mismatch the result is NaN, which the
        // caller's step-limit comparison treats as no limit.
        if (a.length * a[0].length != n * n) {
            return Double.NaN;
        }
        for (int i = 0; i < n; i++) {
            double row = 0.0;
            for (int j = 0; j < n; j++) {
                row += a[i][j] * v[j];
            }
            sum += row * row;
        }
        return Math.sqrt(sum);
    }

    private static double euclideanNorm(double[] v) {
        double norm = 0.0;
        int n = v.length;
        for (int i = 0; i < n; i++) {
            norm += v[i] * v[i];
        }
        return Math.sqrt(norm);
    }

    /**
     * Decomposes a matrix into lower and upper factors using Gaussian
     * elimination with scaled partial pivoting.
     *
     * @param  a      the matrix to be decomposed.
     * @param  lower  on return, the lower factors (rows indexed through the pivots).
     * @param  upper  on return, the upper triangular factor.
     * @param  piv    on return, the row permutation.
     */
    private static CMarkovModel.EvaluationCodes luDecompose(double[][] a,
                                                            double[][] lower,
                                                            double[][] upper,
                                                            int[] piv) {
        // A row or scaled pivot below sqrt(Double.MIN_VALUE) is treated as zero and reported as
        // SINGULAR.
        double smrNum = Math.sqrt(Double.MIN_VALUE);
        int n = piv.length;
        if (a.length * a[0].length != n * n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        if (lower.length * lower[0].length != n * n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        if (upper.length * upper[0].length != n * n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        double[] rowSums = new double[n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, upper[i], 0, n);
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                lower[i][j] = 0.0;
            }
        }
        for (int i = 0; i < n; i++) {
            piv[i] = i;
        }
        for (int i = 0; i < n - 1; i++) {
            // Sum of absolute values of each remaining row; zero rows are singular.
            for (int j = i; j < n; j++) {
                rowSums[j] = 0.0;
                for (int k = i; k < n; k++) {
                    rowSums[j] += Math.abs(upper[j][k]);
                }
                if (rowSums[j] < smrNum) {
                    return CMarkovModel.EvaluationCodes.SINGULAR;
                }
            }
            int pivIndex = i;
            double maxRatio = 0.0;
            for (int j = i; j < n; j++) {
                double ratio;
                if ((ratio = Math.abs(upper[j][i]) / rowSums[j]) > maxRatio) {
                    pivIndex = j;
                    maxRatio = ratio;
                }
            }
            if (maxRatio < smrNum) {
                return CMarkovModel.EvaluationCodes.SINGULAR;
            }
            // Both rows already hold zeros left of column i, so only columns from i onward need
            // swapping.
            if (pivIndex != i) {
                for (int j = i; j < n; j++) {
                    double temp = upper[i][j];
                    upper[i][j] = upper[pivIndex][j];
                    upper[pivIndex][j] = temp;
                }
                int tempIndex = piv[i];
                piv[i] = piv[pivIndex];
                piv[pivIndex] = tempIndex;
            }
            for (int j = i + 1; j < n; j++) {
                if (upper[j][i] != 0.0) {
                    double factor = upper[j][i] / upper[i][i];
                    // Lower factors are stored under the original row index piv[j]. Later row
                    // swaps therefore never need to move them.
                    lower[piv[j]][i] = factor;
                    upper[j][i] = 0.0;
                    for (int k = i + 1; k < n; k++) {
                        upper[j][k] -= factor * upper[i][k];
                    }
                }
            }
            // The unit diagonal is also keyed by original row. The final row gets its entry after
            // the loop.
            lower[piv[i]][i] = 1.0;
        }
        lower[piv[n - 1]][n - 1] = 1.0;
        return CMarkovModel.EvaluationCodes.OK;
    }

    /**
     * Solves the decomposed system defined by the LU matrices on the right hand side.
     *
     * @param  a     the lower factors computed by luDecompose().
     * @param  b     the upper factor computed by luDecompose().
     * @param  z     the right side vector to be solved for.
     * @param  piv   the pivot permutation.
     * @param  sol   the solution vector.
     */
    private static CMarkovModel.EvaluationCodes luSolve(double[][] a,
                                                        double[][] b,
                                                        double[] z,
                                                        int[] piv,
                                                        double[] sol) {
        // The short inner solver which does the n^2 computations with
        // the n^3 results which were computed with luDecompose().
        int n = z.length;
        // Check to see if we should be solving stuff for this dimension.
        if (piv.length != n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        if (sol.length != n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        if (a.length * a[0].length != n * n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        if (b.length * b[0].length != n * n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        // Do the Lower Matrix solve (forward substitution)
        for (int i = 0; i < n; i++) {
            // The right side is read in pivot order, and the unit lower diagonal means no division
            // is needed here.
            int k = piv[i];
            sol[i] = z[k];
            for (int j = 0; j < i; j++) {
                sol[i] -= a[k][j] * sol[j];
            }
        }
        // Do the Upper Matrix solve (back substitution)
        for (int i = n - 1; i >= 0; i--) {
            for (int j = n - 1; j > i; j--) {
                sol[i] -= b[i][j] * sol[j];
            }
            // Divides by the pivots left in the upper factor.
            sol[i] /= b[i][i];
        }
        return CMarkovModel.EvaluationCodes.OK;
    }

    /**
     * Solves the system Ax=z using Gaussian Elimination with
     * partial pivoting.  The solution x is returned in sol.  Note, this
     * function should be sparingly used since the operation count scales
     * as n^3.
     *
     * @param  a         the matrix of the system.
     * @param  z         the right side vector to be solved for.
     * @param  sol       the solution vector.
     * @param  progress  receives the progress of the elimination.
     */
    public static CMarkovModel.EvaluationCodes solveWithProgress(double[][] a, double[] z, double sol[],
                                                                 ProgressMonitor progress) {
        int n = z.length;
        // Check to see if we should be solving stuff for this dimension.
        if (sol.length != n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        if (a.length * a[0].length != n * n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        double smrNum = Math.sqrt(Double.MIN_VALUE);
        if (n <= 0) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        // Define some working arrays.
        double[][] mat = new double[n][n];
        double[] vec = new double[n];
        double[] rowSums = new double[n];
        // Set the temp values from the input.
        for (int i = 0; i < n; i++) {
            // Works on copies, so a and z are returned unchanged.
            System.arraycopy(a[i], 0, mat[i], 0, n);
        }
        System.arraycopy(z, 0, vec, 0, n);
        // Get a row scaling (sum of absolute values for each remaining row).
        // First, make sure no rows are zero.
        // Then eliminate below the pivot.
        for (int i = 0; i < n - 1; i++) {
            // Reports i / n. The last value reported is (n - 2) / n, never 1.0.
            progress.setTaskProgress((double) i / n);
            for (int j = i; j < n; j++) {
                rowSums[j] = 0.0;
                for (int k = i; k < n; k++) {
                    rowSums[j] += Math.abs(mat[j][k]);
                }
                if (rowSums[j] < smrNum) {
                    return CMarkovModel.EvaluationCodes.SINGULAR;
                }
            }
            int pivIndex = i;
            double maxRatio = 0.0;
            for (int j = i; j < n; j++) {
                double ratio;
                if ((ratio = Math.abs(mat[j][i]) / rowSums[j]) > maxRatio) {
                    pivIndex = j;
                    maxRatio = ratio;
                }
            }
            if (maxRatio < smrNum) {
                return CMarkovModel.EvaluationCodes.SINGULAR;
            }
            if (pivIndex != i) {
                double temp;
                // Whole rows are swapped here, unlike in luDecompose. The multipliers stored left
                // of the diagonal move with their rows.
                for (int j = 0; j < n; j++) {
                    temp 	       = mat[i][j];
                    mat[i][j]        = mat[pivIndex][j];
                    mat[pivIndex][j] = temp;
                }
                temp 	        = vec[i];
                vec[i]            = vec[pivIndex];
                vec[pivIndex]     = temp;
            }
            for (int j = i + 1; j < n; j++) {
                if (mat[j][i] != 0.0) {
                    // The multiplier overwrites the eliminated entry, and the row and right side
                    // updates read it from there.
                    mat[j][i] /= mat[i][i];
                    for (int k = i + 1; k < n; k++) {
                        mat[j][k] -= mat[j][i] * mat[i][k];
                    }
                    vec[j] -= mat[j][i] * vec[i];
                }
            }
        }
        // Backsolve.
        sol[n - 1] = vec[n - 1] / mat[n - 1][n - 1];
        for (int i = n - 1; i >= 0; i--) {
            double sum = 0.0;
            for (int j = i + 1; j < n; j++) {
                sum += mat[i][j] * sol[j];
            }
            sol[i] = (vec[i] - sum) / mat[i][i];
        }
        return CMarkovModel.EvaluationCodes.OK;
    }

    private static CMarkovModel.EvaluationCodes multiply(double[][] a,
                                                         double[]   c,
                                                         double[]   v) {
        int n = c.length;
        if (a.length * a[0].length != n * n) {
            return CMarkovModel.EvaluationCodes.WRONGDIMENSION;
        }
        // Each v[i] is cleared before c is read, so v must not be the same array as c.
        for (int i = 0; i < n; i++) {
            v[i] = 0.0;
            for (int j = 0; j < n; j++) {
                v[i] += a[i][j] * c[j];
            }
        }
        return CMarkovModel.EvaluationCodes.OK;
    }

}
