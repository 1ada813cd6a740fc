package presenter;

// synthetic class
 class ArchitecturePresenter$2 {
}
