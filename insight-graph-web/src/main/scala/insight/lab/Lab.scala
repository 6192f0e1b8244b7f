package insight.lab

/** The lab the navigator is handed. */
class Lab
