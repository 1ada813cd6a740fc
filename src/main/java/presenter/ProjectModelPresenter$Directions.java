package presenter;

/**
 * Direction of a move of the selected element of a model diagram.
 */
public enum ProjectModelPresenter$Directions {
	UP, DOWN, LEFT, RIGHT
}
