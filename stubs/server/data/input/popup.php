<html><body><p>Personal page of the stand-in server.</p></body></html>
