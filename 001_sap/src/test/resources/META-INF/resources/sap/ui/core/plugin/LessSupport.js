var less;
