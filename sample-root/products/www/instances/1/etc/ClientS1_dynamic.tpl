<script type="text/javascript" src="pssift_s1.js"></script>
