package presenter.report;

/**
 * Page size and orientation of a report.
 */
public enum PageLayoutOptions { A4Portrait, A4Landscape, LetterPortrait, LetterLandscape }
