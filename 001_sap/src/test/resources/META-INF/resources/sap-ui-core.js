var core;
