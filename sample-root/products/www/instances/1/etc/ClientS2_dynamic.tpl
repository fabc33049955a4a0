<script type="text/javascript" src="pssift_s2.js"></script>
