window.raw = true;
