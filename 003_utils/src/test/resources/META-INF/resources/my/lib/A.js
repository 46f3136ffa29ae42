sap.ui.define(['./B'], function(B) { return 'A' + B; });
