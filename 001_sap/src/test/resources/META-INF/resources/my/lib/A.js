sap.ui.define(['./B'], function() {});
