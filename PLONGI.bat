java -jar "%~dp0target\plongi.jar" %*
