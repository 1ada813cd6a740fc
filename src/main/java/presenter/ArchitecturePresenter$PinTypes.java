package presenter;

/**
 * Kinds of pins. An input has an Input pin; a source output an OutputOut pin; a contact output an
 * OutputIn pin (the net it takes its level from) and an OutputOut pin.
 */
enum ArchitecturePresenter$PinTypes {
	Input, OutputIn, OutputOut
}
