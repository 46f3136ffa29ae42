var jQuery;
